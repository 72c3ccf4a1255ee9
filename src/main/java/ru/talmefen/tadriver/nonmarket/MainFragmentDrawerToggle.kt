/*
 * Ties the driver info panel to the navigation drawer's open and close events. Opening reads
 * balance, currency, shift time left and rating through the activity's service and fills
 * MainFragment's views. It also starts a countdown thread that MainFragment keeps in
 * shiftCountdown, and closing interrupts and drops that thread. Nothing is filled while the
 * service is null.
 */
package ru.talmefen.tadriver.nonmarket

import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import java.util.Locale

class MainFragmentDrawerToggle(
        private val activity: MainMaterialActivity,
        private val mainFragment: MainFragment,
        drawerLayout: DrawerLayout,
        toolbar: Toolbar
) : ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)

        // Each opening starts a new countdown, so closing stops the running one and clears the
        // reference.
        mainFragment.shiftCountdown?.interrupt()
        mainFragment.shiftCountdown = null
    }

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        val talmefenService = activity.talmefenService
        if (talmefenService != null) {
            val units = talmefenService.getUnits()
            var currency = ""
            if (units.size > 0) currency = mainFragment.getString(CommonFunctions.getCurrencyId(units[0]))
            var balance = String.format(Locale.getDefault(), "%.02f", talmefenService.getBalance())
            // The amount gets two decimals with a comma separator, and whole amounts are trimmed:
            // 7.5 gives "7,50" and 7.0 gives "7" before the currency is appended.
            balance = balance.replace(".", ",").replace(",00", "") + " " + currency

            mainFragment.binding.driverInfo.tvBalance.text = balance

            // Ask the server for the current shift time left
            talmefenService.sendMessage("get_shift_left")

            val shift = talmefenService.getShiftLeft()
            // A positive value starts the countdown; zero or less shows a placeholder instead.
            if (shift > 0) {
                mainFragment.shiftCountdown = CountdownToZeroThread(shift, mainFragment.shiftCountdownCallback)
                mainFragment.shiftCountdown!!.start()
            } else mainFragment.binding.driverInfo.tvShift.text = "-:--"

            mainFragment.updateRating()
        }


    }
}

/*
 * Shows the login form, stores its values in the activity's shared preferences, and reacts to
 * connection progress arriving in onServerMessage(). login() validates the fields, writes them
 * with saveLogin(), then asks MainMaterialActivity to authorize. Later messages update a status
 * card and either record a successful login or stop the service. The flags isAuthComplete and
 * isAuthError, reset by login(), decide which of those messages still count, and usedAddresses
 * tracks which stored addresses have already failed.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

import java.util.regex.Pattern

import ru.talmefen.tadriver.nonmarket.databinding.LoginBinding

class LoginFragment : Fragment() {
    private var _binding: LoginBinding? = null
    /**
     * Non-null accessor over _binding; it throws once onDestroy has cleared the field, so it must
     * not be used after destruction.
     */
    private val binding get() = _binding!!
    /**
     * Addresses reported by failed connection attempts since the last login(), compared with the
     * stored address list to detect that every one of them failed.
     */
    private var usedAddresses = ArrayList<String>()
    /**
     * While true, onServerMessage ignores every message; stopConnection sets it and login() clears
     * it for a new attempt.
     */
    private var isAuthComplete = false
    /**
     * Set after an authorization error so that later disconnect reports don't replace its message
     * with a connection error.
     */
    private var isAuthError = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates only when no binding exists, so a view built by an earlier call is reused until
        // onDestroy clears it.
        if (_binding == null) _binding = LoginBinding.inflate(inflater, container, false)

        binding.loginButton.setOnClickListener { login() }

        binding.savePassword.setOnClickListener { saveLogin() }

        binding.bRestorePassword.setOnClickListener(restorePassword)

        val mainActivity = (activity as MainMaterialActivity)
        binding.Login.setText(mainActivity.sPref.getString(LOGIN, "")?.trim())

        // The password field is refilled only when the save flag reads "1".
        if (mainActivity.sPref.getString(SAVE_PSW, "") == "1") {
            binding.savePassword.isChecked = true
            binding.Password.setText(mainActivity.sPref.getString(PASSWORD, ""))
        }

        if (mainActivity.inKioskMode) {
            binding.bExitKioskMode.visibility = View.VISIBLE
            binding.bExitKioskMode.setOnClickListener {
                // Shown only in kiosk mode; it sends the disable broadcast and then finishes the
                // activity.
                mainActivity.sendBroadcast(Intent("ru.talmefen.kioskmode.DISABLE"))
                mainActivity.finish()
            }
        }

        val ip = CommonFunctions.LoadIPFromSPrefs(mainActivity.sPref)

        // A stored first address is never displayed; the field shows a placeholder string instead,
        // which login and saveLogin read as keeping the stored address.
        if (ip.size > 0) { if (ip[0].isNotEmpty()) binding.ip1Str.setText(R.string.ip_address_is_hidden) }

        // Focus clears the placeholder for typing, and leaving the field empty restores it, so an
        // untouched field still means the stored address.
        binding.ip1Str.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                if (binding.ip1Str.text.toString() == resources.getString(R.string.ip_address_is_hidden)) binding.ip1Str.setText("")
            } else {
                if (binding.ip1Str.text.toString() == "")
                    if (ip.size > 0) { if (ip[0].isNotEmpty()) binding.ip1Str.setText(resources.getString(R.string.ip_address_is_hidden)) }
            }
        }

        binding.ip1Str.setOnTouchListener { v, event ->
            if (binding.ip1Str.text.toString() == resources.getString(R.string.ip_address_is_hidden)) binding.ip1Str.setText("")
            // Returning false lets the touch reach the field's default handling, so the cursor and
            // keyboard still appear after the placeholder is cleared.
            false
        }

        try {
            var play_market_mode_str: String
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val flag = PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                val app_info = mainActivity.packageManager.getApplicationInfo(mainActivity.packageName,flag)
                // A missing metadata key reads as false and gives the beta mark; for example,
                // version code 57 without the flag shows v.57β.
                play_market_mode_str = if (app_info.metaData.getBoolean("play_market_mode")) "" else "β"
            } else {
                @Suppress("DEPRECATION")
                val app_info = mainActivity.packageManager.getApplicationInfo(mainActivity.packageName,PackageManager.GET_META_DATA)
                play_market_mode_str = if (app_info.metaData.getBoolean("play_market_mode")) "" else "β"
            }

            val packageInfo: PackageInfo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val flag = PackageManager.PackageInfoFlags.of(0L)
                packageInfo = mainActivity.packageManager.getPackageInfo(mainActivity.packageName, flag)
            } else {
                @Suppress("DEPRECATION")
                packageInfo = mainActivity.packageManager.getPackageInfo(mainActivity.packageName, 0)
            }

            // longVersionCode exists from API 28; older releases fall back to the int versionCode.
            val version_code_str = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> packageInfo.longVersionCode.toString()
                else -> { @Suppress("DEPRECATION") packageInfo.versionCode.toString() }
            }

            binding.tvVersion.text = "v." + version_code_str + play_market_mode_str

        } catch (e: PackageManager.NameNotFoundException) { binding.tvVersion.visibility = View.GONE }

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        val mainActivity = (activity as MainMaterialActivity)
        // The dialog can't be cancelled. Accepting stores the flag so the dialog won't return, and
        // declining finishes the activity.
        if (!mainActivity.sPref.getBoolean("isAgreementAccepted3", false)) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.agreement_title)
                .setMessage(HtmlCompat.fromHtml(getString(R.string.agreement), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setNegativeButton(R.string.decline) { dialog, which -> mainActivity.finish() }
                .setPositiveButton(R.string.accept) { dialog, which ->
                    with (mainActivity.sPref.edit()) {
                        putBoolean("isAgreementAccepted3", true)
                        apply()
                    }
                }
                .setCancelable(false)
                .create()
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // On API 30 and above the window again fits the system bars, and pan mode keeps the
        // focused field above the keyboard instead of resizing the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity?.window?.setDecorFitsSystemWindows(true)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    fun login() {
        usedAddresses.clear()
        isAuthError = false

        val login = binding.Login.text.toString()
        val password = binding.Password.text.toString()
        val ip = binding.ip1Str.getText().toString().trim()
        var dataIsOk = true

        // matches() requires the whole string to fit: four dot-separated groups of one to three
        // digits with an optional port of up to five digits. The hostname form needs dot-ended
        // labels and a final suffix of two to four letters.
        val pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d{1,5})?")
        val matcher = pattern.matcher(ip)
        val pattern_hostname = Pattern.compile("([a-zA-Z0-9\\-_]+\\.)+([a-zA-Z]{2,4})(:\\d{1,5})?")
        val matcher_hostname = pattern_hostname.matcher(ip)
        var ip_error: CharSequence? = null
        // The placeholder passes without matching because it stands for the stored address.
        if (!matcher.matches() && !matcher_hostname.matches() && ip!=getString(R.string.ip_address_is_hidden)) { ip_error = getText(R.string.main_ip_doesnt_match); dataIsOk = false }
        binding.tilIp1Str.error = ip_error

        // Each check runs even after an earlier failure, so every bad field shows its error at
        // once, and a null error clears one left from before.
        var login_error: CharSequence? = null
        if (login == "") { login_error = getString(R.string.no_login_error); dataIsOk = false }
        binding.inputLayoutLogin.error = login_error

        var psw_error: CharSequence? = null
        if (password == "") { psw_error = getString(R.string.no_password_error); dataIsOk = false }
        binding.inputLayoutPassword.error = psw_error

        if (!dataIsOk) return

        val mainActivity = (activity as MainMaterialActivity)

        // Saving first means the preferences already hold the form's values when tryAuthorize is
        // called.
        saveLogin()

        // This reopens onServerMessage, which stopConnection may have closed during a previous
        // attempt.
        isAuthComplete = false
        mainActivity.tryAuthorize()
    }

    private fun saveLogin() {
        val mainActivity = (activity as MainMaterialActivity)
        // Old values are read before editing so that changes can be detected and LOGIN_SUCCESSFUL
        // reset.
        val ip0_old = mainActivity.sPref.getString(IP0, "")
        val login_old = mainActivity.sPref.getString(LOGIN, "")
        val password_old = mainActivity.sPref.getString(PASSWORD, "")

        var ip1 = binding.ip1Str.text.toString().trim()
        if (ip1==getString(R.string.ip_address_is_hidden)) ip1 = ""
        val login = binding.Login.text.toString()
        val password = binding.Password.text.toString()

        with (mainActivity.sPref.edit()) {
            // The password is written whatever the checkbox says; SAVE_PSW only controls whether
            // onCreateView restores it. Clicking the checkbox also calls this method, so its state
            // is saved at once.
            putString(PASSWORD, password)
            putString(SAVE_PSW, if (binding.savePassword.isChecked) "1" else "0")
            putString(LOGIN, login)
            // A new non-empty address replaces IP0 and clears IP1. A background thread then
            // deletes the Firebase installation and requests a messaging token. Both calls return
            // Tasks that are not awaited, so the log line records only the request.
            if (ip0_old != ip1 && ip1.isNotEmpty()) {
                putString(IP0, ip1)
                putString(IP1, "")
                Thread {
                    FirebaseInstallations.getInstance().delete()
                    FirebaseMessaging.getInstance().token
                    Log.d("TADRIVER", "Firebase login invalidated. New requested")
                }.start()
            }
            // An empty ip1 (the hidden placeholder) keeps the stored address, as above.
            if (login_old != login || password_old != password || (ip1.isNotEmpty() && ip0_old != ip1)) {
                // Clearing LOGIN_SUCCESSFUL marks changed credentials as unverified until
                // MSG_ONLINE sets it again.
                putBoolean(LOGIN_SUCCESSFUL, false)
            }
            apply()
        }
    }

    /**
     * Text turns red for errors. Otherwise it is dark gray in the day scheme and light gray in any
     * other, and the spinner appears only when withProgress is set.
     */
    fun showStatusMessage(message: String, isError: Boolean, withProgress: Boolean) {
        binding.LoginStatusCard.visibility = View.VISIBLE
        binding.LoginStatus.text = message
        if (withProgress) binding.pbStatus.visibility = View.VISIBLE else binding.pbStatus.visibility = View.GONE

        val color =
            if (isError) Color.RED
            else { if ((activity as MainMaterialActivity).selected_schema == MainMaterialActivity.SCHEME_DAY) { Color.parseColor("#444444") } else { Color.parseColor("#cccccc") } }
        binding.LoginStatus.setTextColor(color)
    }

    private fun hideStatusMessage() {
        binding.LoginStatusCard.visibility = View.GONE
    }

    fun onServerMessage(type: Int, msg: Any?) {
        // After stopConnection, late messages from the closing connection are dropped.
        if (isAuthComplete) return

        when (type) {
            // Response on authorization request. Response can be positive, negative or absent in case of connection error
            ConnectionThread.MSG_ONLINE -> {
                hideStatusMessage()
                val mainActivity = (activity as MainMaterialActivity)
                with (mainActivity.sPref.edit()) {
                    putBoolean(LOGIN_SUCCESSFUL, true)
                    apply()
                }
                mainActivity.setAuthorized()
            }

            // authorization is failed for some reason
            ConnectionThread.MSG_AUTH_ERROR -> {
                // A null or blank server text falls back to the generic authorization error.
                var text = if (msg != null) (msg as String) else ""
                if (text.trim().isEmpty()) {
                    text = getString(R.string.authorization_error)
                }
                showStatusMessage(text, true, false)
                isAuthError = true
                stopConnection()
            }

            // authorization in progress. Retry authorization attempt
            ConnectionThread.MSG_CONNECTION_1 -> showStatusMessage(getString(R.string.connecting_to_server2) + " (" + ((msg as Int) + 1) + ")", false, true)

            // authorization in progress. Failed connection attempt
            ConnectionThread.MSG_DISCONNECTED -> {
                // After an authorization error, its message stays on screen and disconnect reports
                // are ignored.
                if (isAuthError) return
                usedAddresses.add(if (msg != null) (msg as String) else "")

                val mainActivity = (activity as MainMaterialActivity)
                val ipaddr_src = CommonFunctions.LoadIPFromSPrefs(mainActivity.sPref)
                // Mutual containsAll means both lists hold the same addresses, ignoring order and
                // duplicates. With stored addresses A and B, a failure on A alone keeps waiting,
                // and a later failure on B shows the connection error. A reported address missing
                // from the stored list never passes the first check.
                if (ipaddr_src.containsAll(usedAddresses)) {
                    if (usedAddresses.containsAll(ipaddr_src)) {

                        showStatusMessage(getString(R.string.connection_error), true, false)
                        stopConnection()
                    }
                }
            }
        }
    }

    private val restorePassword: View.OnClickListener = View.OnClickListener {
        (activity as MainMaterialActivity).switchMode(MainMaterialActivity.CurrentMode.GET_PASSWORD)
    }

    private fun stopConnection() {
        // The flag is set first so that messages arriving while the service shuts down are
        // ignored.
        isAuthComplete = true

        val mainActivity = (activity as MainMaterialActivity)
        val talmefenService = mainActivity.talmefenService
        // With no service present, only the flag changes.
        if (talmefenService != null) {
            talmefenService.stopConnection()
            mainActivity.stopService(mainActivity.serviceIntent)
        }
    }

    /**
     * Keys into the activity's sPref. LOGIN_SUCCESSFUL is cleared when credentials change and set
     * on MSG_ONLINE.
     */
    companion object {
        const val STACK_NAME = "LoginFragment"
        const val LOGIN = "login"
        const val PASSWORD = "password"
        const val SAVE_PSW = "save_password"
        const val IP0 = "ip0"
        const val IP1 = "ip1"

        const val LOGIN_SUCCESSFUL = "login_successful"
    }
}

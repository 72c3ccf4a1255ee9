/*
 * Runs a staged flow that recovers a driver's login and password by phone. The user enters a
 * number and a captcha, gets a code by SMS or voice call, picks one of the returned accounts, and
 * then sees its login and password. Each network request runs on its own worker thread, and its
 * callback updates the views and moves currentStage through the four switchToStage methods. The
 * session cookie passes from the captcha fetch to every later request through savedSessionCookie.
 * The cookie, phone, message type and send time are also stored in the activity's sPref, so a
 * recreated fragment can resume at the code stage.
 */
package ru.talmefen.tadriver.nonmarket

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import ru.talmefen.tadriver.nonmarket.databinding.GetPassLayoutBinding

class GetPasswordByPhoneFragment : Fragment() {

    companion object {
        /**
         * Seconds the user must wait before resending. switchToStageCode compares it with the
         * seconds since lastSMSSendTime.
         */
        private const val SMS_DELAY = 30
        /**
         * Bundle key under which onSaveInstanceState stores the stage's raw value.
         */
        private const val CURRENT_STAGE = "currentStage"
        /**
         * This key and the next three name sPref entries written after a successful code request,
         * so they outlive the fragment instance, unlike the Bundle keys.
         */
        private const val LAST_SMS_SEND_TIME = "lastSMSSendTime"
        private const val GET_SMS_COOKIE = "getSMSCookie"
        private const val GET_SMS_MSG_TYPE = "getSMSType"
        private const val GET_SMS_PHONE = "getSMSPhone"
        private const val NOTICE_SHOWN = "noticeShown"
        private const val ACCOUNTS_LIST = "accountsList"
        private const val NO_ACCOUNTS_SHOWN = "noAccountsShown"
        /**
         * The etSMSCode watcher submits only when the text length equals this value exactly, so a
         * 4- or 6-character entry never triggers sendSMSCode.
         */
        private const val SMS_CODE_LENGTH = 5
    }


    /**
     * The raw values are what the Bundle holds across recreation. NONE is not assigned by any
     * switch method and only comes out of fromRaw.
     */
    enum class STAGE(val raw: Int) {
        NONE(0),
        PHONE(1),
        CODE(2),
        ACCOUNTS(3),
        SUMMARY(4);

        companion object {
            /**
             * Searches the values linearly. An unmatched raw value, such as the 0 that getInt
             * returns when the key is absent, gives NONE, and onCreateView then leaves every panel
             * as inflated.
             */
            fun fromRaw(raw: Int): STAGE {
                for (e in values()) {
                    if (e.raw == raw) {
                        return e
                    }
                }
                return NONE
            }
        }
    }

    /**
     * Set in onCreateView and cleared only in onDestroy. Worker callbacks test it for null before
     * touching views, because binding throws on a null backing field.
     */
    private var _binding: GetPassLayoutBinding? = null
    private val binding get() = _binding!!

    /**
     * Epoch milliseconds of the last successful code request. 0 means no code is pending, and
     * switchToStageCode then sees a huge elapsed time and falls back to the phone stage.
     */
    private var lastSMSSendTime: Long = 0
    /**
     * Kept so onCapcha can read the cookie the captcha request produced.
     */
    private var getCaptchaThread: GetCapchaThread? = null
    /**
     * Only the most recently started worker is tracked. Starting another one overwrites this
     * reference, and onStop interrupts whatever it points to.
     */
    private var runningThread: Thread? = null
    /**
     * Replaced by each switchToStageCode call that still needs a delay. The stage switches
     * interrupt it, or zero its lifetime, when the countdown no longer applies.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Blocks a second sendSMSCode while one request is in flight. Both the code watcher and the
     * consent result can trigger a submit for the same code.
     */
    var isCodeChecking: Boolean = false
    /**
     * Written by the spinner listener. It stays null until the spinner reports a selection or when
     * the selected item is not a DriverAccount.
     */
    private var selectedAccount: SendSMSCodeThread.DriverAccount? = null
    /**
     * Receives the remaining lifetime and does nothing once the view is destroyed. At 0 it hides
     * the delay label and enables resend, and the label text is refreshed on every call, including
     * the last.
     */
    private var countDownTimerCallback = CountDownTimer.CountDownTimerCallback { lifetime ->
        if (_binding == null) return@CountDownTimerCallback
        if (lifetime == 0) {
            binding.tvResendDelay.visibility = View.GONE
            binding.bResendCode.isEnabled = true
        }
        binding.tvResendDelay.text = HtmlCompat.fromHtml(
            getString(R.string.change_timer_text, lifetime),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
    }

    /**
     * In-memory copies of the sPref values. onCreateView reloads them, and the onOk callbacks
     * overwrite them.
     */
    private var savedPhone: String = ""
    private var savedMessageType: String = ""
    private var savedSessionCookie: String = ""
    /**
     * onCreateView resets this field before deciding the stage, because a reused fragment instance
     * may still hold the previous view's stage.
     */
    private var currentStage: STAGE = STAGE.PHONE

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept until onDestroy rather than onDestroyView, so a view recreated for
        // the same fragment instance reuses the existing views and their text.
        if (_binding == null) {
            _binding = GetPassLayoutBinding.inflate(inflater, container, false)
        }

        // Puts the cursor after any phone text already present.
        binding.etPhoneNumber.text?.let { binding.etPhoneNumber.setSelection(it.length) }
        binding.etCaptcha.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The get-code button is enabled only while the captcha field has text.
                // updateCaptcha clears the field and disables the button as well.
                binding.bGetSMSCode.isEnabled = (s != null && s.isNotEmpty())
            }

        })
        binding.bGetSMSCode.setOnClickListener {
            getSMSCode()
        }
        binding.bRefreshCaptcha.setOnClickListener {
            updateCaptcha()
        }
        binding.etCaptcha.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // The send action is consumed even when the captcha is empty, so the keyboard's
                // default handling never runs for it.
                if (v != null && v.text.toString() != "") {
                    getSMSCode()
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false

        }

        binding.etSMSCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Reaching the exact code length submits automatically. Clearing the field in
                // switchToStageCode fires this watcher with length 0, which does nothing.
                if (s != null && s.length == SMS_CODE_LENGTH) sendSMSCode()
            }

        })
        binding.bResendCode.setOnClickListener {
            // Resending goes back through the phone stage. There the persisted send time is
            // cleared and a fresh captcha is fetched, but the phone hint picker is not opened
            // again.
            switchToStagePhone(false)
        }
        binding.spAccounts.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedAccount =
                    adapterView.getItemAtPosition(position) as? SendSMSCodeThread.DriverAccount
            }
            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }
        binding.bGetAccountInfo.setOnClickListener {
            val account = selectedAccount
            // No account is chosen until the spinner reports a selection, so pressing the button
            // before that only shows a prompt.
            if (account != null) {
                getAccountInfo(account.server_id, account.id)
            } else {
                showStatus(
                    getString(R.string.get_logins_choose), isError = true,
                    withProgress = false
                )
            }
        }

        // A hard cast, so hosting this fragment in any other activity throws ClassCastException
        // here.
        val parent = activity as MainMaterialActivity
        binding.bBack.setOnClickListener {
            parent.returnToLogin("")
        }
        binding.bReturn.setOnClickListener {
            parent.returnToLogin("")
        }

        // Missing entries load as 0 or empty strings, which leave the flow at the phone stage.
        lastSMSSendTime = parent.sPref.getLong(LAST_SMS_SEND_TIME, 0)
        savedSessionCookie = parent.sPref.getString(GET_SMS_COOKIE, "") ?: ""
        savedPhone = parent.sPref.getString(GET_SMS_PHONE, "") ?: ""
        savedMessageType = parent.sPref.getString(GET_SMS_MSG_TYPE, "") ?: ""

        currentStage = STAGE.PHONE

        val accounts = ArrayList<SendSMSCodeThread.DriverAccount>()
        var shouldShowNotice = false

        // A saved Bundle takes precedence. Otherwise, a nonzero persisted send time resumes the
        // code stage, and switchToStageCode itself drops back to the phone stage once 300 seconds
        // have passed.
        if (savedInstanceState != null) {
            currentStage = STAGE.fromRaw(savedInstanceState.getInt(CURRENT_STAGE))
            // From API 33 the typed getter is used. Older releases need the deprecated untyped
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getParcelableArrayList(
                    ACCOUNTS_LIST,
                    SendSMSCodeThread.DriverAccount::class.java
                )?.let { accounts.addAll(it) }
            } else {
                @Suppress("DEPRECATION")
                savedInstanceState.getParcelableArrayList<SendSMSCodeThread.DriverAccount>(
                    ACCOUNTS_LIST
                )?.let { accounts.addAll(it) }
            }

            // Restoring the notice flag matters because switchToStageAccounts auto-requests a lone
            // account's info only when the notice is hidden, so recreation with one account and no
            // notice sends that request again.
            shouldShowNotice = savedInstanceState.getBoolean(NOTICE_SHOWN, false)
        } else if (lastSMSSendTime != 0L) {
            currentStage = STAGE.CODE
        }

        when (currentStage) {
            // The phone hint picker opens only on a fresh creation, not after recreation from a
            // Bundle.
            STAGE.PHONE -> switchToStagePhone(savedInstanceState == null)
            STAGE.CODE -> switchToStageCode()
            STAGE.ACCOUNTS -> switchToStageAccounts(accounts, shouldShowNotice)
            // Shows the login and password that getAccountInfo stored in sPref.
            STAGE.SUMMARY -> switchToStageSummary(
                parent.sPref.getString("login", "") ?: "",
                parent.sPref.getString("password", "") ?: ""
            )
            else -> {}
        }
        return binding.root
    }

    /**
     * Registered only while resumed, so the consent dialog is launched only in the foreground. The
     * send permission restricts which senders can deliver this broadcast.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        requireActivity().registerReceiver(
            smsVerificationReceiver,
            intentFilter,
            SmsRetriever.SEND_PERMISSION,
            null
        )
    }

    override fun onPause() {
        super.onPause()
        // Must pair with the registration in onResume, because unregistering a receiver that is
        // not registered throws.
        requireActivity().unregisterReceiver(smsVerificationReceiver)
    }

    override fun onStart() {
        super.onStart()
        // A countdown that onStop cut short starts again from the time the code was sent.
        if (currentStage == STAGE.CODE && countDownTimer?.isAlive == false && countDownTimer?.lifetime != 0) {
            switchToStageCode()
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops any running worker and the countdown when the fragment is no longer visible.
        // onStart restarts the countdown.
        runningThread?.interrupt()
        if (countDownTimer?.isAlive == true) {
            countDownTimer?.interrupt()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Worker callbacks that arrive after this point see the null binding and return.
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(CURRENT_STAGE, currentStage.raw)
        // Reads views, so it relies on the binding surviving until onDestroy.
        outState.putBoolean(NOTICE_SHOWN, binding.tvGetLoginsNotice.visibility == View.VISIBLE)
        outState.putBoolean(NO_ACCOUNTS_SHOWN, (binding.tvNoAccountFound.visibility == View.VISIBLE))
        // The accounts are rebuilt from the spinner adapter's items. Without an adapter, or if
        // copying fails, no list is stored and a restored accounts stage shows no accounts.
        binding.spAccounts.adapter?.let { adapter ->
            try {
                val list = ArrayList<SendSMSCodeThread.DriverAccount>()
                for (i in 0 until adapter.count) {
                    (adapter.getItem(i) as? SendSMSCodeThread.DriverAccount)?.let { acc ->
                        list.add(acc)
                    }
                }
                outState.putParcelableArrayList(ACCOUNTS_LIST, list)
            } catch (ignored: Exception) {
            }
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Shows the status card with the given text. The text color comes from the theme's error or
     * on-surface attribute, and the progress indicator is toggled by withProgress.
     */
    private fun showStatus(text: String, isError: Boolean, withProgress: Boolean) {
        binding.cvStatus.visibility = View.VISIBLE
        binding.statusText.text = text
        if (withProgress) {
            binding.statusProgress.visibility = View.VISIBLE
        } else {
            binding.statusProgress.visibility = View.GONE
        }

        val color = if (isError) {
            requireContext().getColorFromAttr(R.attr.colorError)
        } else {
            requireContext().getColorFromAttr(R.attr.colorOnSurface)
        }
        binding.statusText.setTextColor(color)
    }

    private fun hideStatus() {
        binding.cvStatus.visibility = View.GONE
    }

    /**
     * Registered in a property initializer, so it exists before the fragment is created, as
     * registerForActivityResult requires.
     */
    private val smsConsentResultLauncher =
        registerForActivityResult(SMSConsentContract()) { result: String? ->
            if (result == null) return@registerForActivityResult
            // Keeps only the digits, so "Your code: 12345." becomes "12345". Digits elsewhere in
            // the message are concatenated too.
            val code = result.replace("[^0-9]*".toRegex(), "")
            binding.etSMSCode.setText(code)
            // setText may already have submitted through the watcher when the code has exactly
            // five digits. This call then returns at the isCodeChecking guard.
            sendSMSCode()
        }

    private val smsVerificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras ?: return
                try {
                    @Suppress("DEPRECATION")
                    val smsRetrieverStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        extras.getParcelable(SmsRetriever.EXTRA_STATUS, Status::class.java)
                    } else {
                        extras.get(SmsRetriever.EXTRA_STATUS) as Status?
                    }
                    // Any status other than SUCCESS, including a missing one, falls through and is
                    // ignored.
                    when (smsRetrieverStatus?.statusCode) {
                        CommonStatusCodes.SUCCESS -> {
                            // Get consent intent
                            val consentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                            }
                            try {
                                // Start activity to show consent dialog to user
                                smsConsentResultLauncher.launch(consentIntent)
                            } catch (ignored: ActivityNotFoundException) {
                            }
                        }
                    }
                } catch (ignored: NullPointerException) {
                }
            }
        }
    }

    /**
     * Disables the get-code button and the captcha input and clears the old answer. The input is
     * re-enabled only when a new image arrives.
     */
    private fun updateCaptcha() {
        binding.bGetSMSCode.isEnabled = false
        binding.etCaptcha.isEnabled = false
        binding.etCaptcha.setText("")
        getCaptchaThread =
            GetCapchaThread(savedSessionCookie, object : GetCapchaThread.GetCapchaThreadCallback {
                override fun onError(error: Int) {
                    // Views are touched only while the fragment is at least started. Otherwise the
                    // error is dropped silently.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        val parent = activity as? MainMaterialActivity ?: return
                        Toast.makeText(
                            parent.applicationContext,
                            R.string.get_capcha_error, Toast.LENGTH_LONG
                        ).show()
                        binding.ivCaptcha.setImageDrawable(null)
                        binding.pbGetCapcha.visibility = View.GONE
                        binding.ivCaptcha.visibility = View.VISIBLE
                    }
                    // Cleared even when the fragment is stopped, unlike the success path, which
                    // clears runningThread only while started.
                    runningThread = null
                }

                override fun onCapcha(capcha: Bitmap) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        binding.ivCaptcha.setImageBitmap(capcha)
                        binding.pbGetCapcha.visibility = View.GONE
                        binding.ivCaptcha.visibility = View.VISIBLE
                        binding.etCaptcha.isEnabled = true
                        runningThread = null
                        // The cookie the captcha request produced replaces the saved one and is
                        // used by getSMSCode.
                        getCaptchaThread?.cookie?.let { cookie ->
                            savedSessionCookie = cookie
                        }
                    }
                }
            })
        getCaptchaThread?.let { thread ->
            thread.start()
            runningThread = thread
        }
    }

    /**
     * Asks the platform identity client for a phone number hint and launches its picker. A failure
     * to obtain the intent is ignored, and the field stays as the user left it.
     */
    private fun autoFillPhoneNumber() {
        val request: GetPhoneNumberHintIntentRequest = GetPhoneNumberHintIntentRequest.builder()
            .build()
        val phoneNumberHintIntent = Identity.getSignInClient(requireActivity())
            .getPhoneNumberHintIntent(request)
        phoneNumberHintIntent
            .addOnSuccessListener { pendingIntent ->
                phoneNumberHintIntentResultLauncher.launch(
                    IntentSenderRequest.Builder(pendingIntent.intentSender)
                        .build()
                )
            }
            .addOnFailureListener {}
    }

    private val phoneNumberHintIntentResultLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            try {
                val phoneNumber = Identity.getSignInClient(requireActivity())
                    .getPhoneNumberFromIntent(result.data)
                val instance = PhoneNumberUtil.getInstance()
                try {
                    // Parses with Russia as the default region, so a national number like
                    // "89123456789" is accepted. The field then shows the international form, and
                    // focus moves to the captcha.
                    val phone = instance.parse(
                        phoneNumber,
                        "RU"
                    )
                    val phoneNumberFormatted = instance.format(
                        phone,
                        PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
                    )
                    binding.etPhoneNumber.setText(phoneNumberFormatted)
                    binding.etCaptcha.requestFocus()
                } catch (ignored: NumberParseException) {
                }
            } catch (_: Exception) {
            }
        }


    /**
     * Normalizes the typed phone, enables SMS user consent, and starts a GetSMSCodeThread with the
     * cookie, E.164 number, captcha and package name. On success the fragment moves to the code
     * stage.
     */
    private fun getSMSCode() {
        val parent = activity as? MainMaterialActivity ?: return
        parent.hideKeyboard()

        val phone = binding.etPhoneNumber.text?.toString() ?: ""
        binding.tilPhoneNumber.error = null
        val instance = PhoneNumberUtil.getInstance()
        try {
            val phoneNumber = when {
                // For example, "+7 912 345 67 89" and "89123456789" are parsed as typed,
                // "9123456789" gets the +7 prefix, and "7912…" is rejected by the else branch.
                phone.startsWith("+") || phone.startsWith("8") -> instance.parse(
                    phone,
                    "RU"
                )
                phone.startsWith("9") -> instance.parse(
                    "+7$phone",
                    "RU"
                )
                else -> {
                    binding.tilPhoneNumber.error = getString(R.string.phone_number_error)
                    return
                }
            }
            if (!instance.isValidNumber(phoneNumber)) {
                binding.tilPhoneNumber.error = getString(R.string.phone_number_error)
                return
            }
            // The field is rewritten in international form, for example "+7 912 345-67-89". The
            // request receives the E.164 form, "+79123456789".
            binding.etPhoneNumber.setText(
                instance.format(
                    phoneNumber,
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
                )
            )
            val phoneNumberE164 =
                instance.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
            val client = SmsRetriever.getClient(requireActivity())
            // A null sender lets the consent flow match a code message from any number. The
            // receiver registered in onResume then gets the result.
            client.startSmsUserConsent(null)

            showStatus(getString(R.string.sending_info), isError = false, withProgress = true)
            val captcha: String = binding.etCaptcha.text?.toString() ?: ""
            val thread = GetSMSCodeThread(savedSessionCookie, phoneNumberE164, captcha,
                parent.packageName, object : GetSMSCodeThread.GetSMSCodeThreadCallback {
                    override fun onOk(
                        phone: String, message_type: String,
                        cookie: String
                    ) {
                        // Going back to the login screen during the request destroys the view.
                        if (_binding == null) return
                        hideStatus()
                        // The send time and session details are persisted before switching stage.
                        // switchToStageCode reads lastSMSSendTime, so with about 0 seconds elapsed
                        // it starts the full 30-second countdown.
                        lastSMSSendTime = System.currentTimeMillis()
                        savedPhone = phone
                        savedSessionCookie = cookie
                        savedMessageType = message_type
                        parent.sPref.edit {
                            putLong(LAST_SMS_SEND_TIME, lastSMSSendTime)
                            putString(GET_SMS_COOKIE, cookie)
                            putString(GET_SMS_PHONE, phone)
                            putString(GET_SMS_MSG_TYPE, message_type)
                        }
                        switchToStageCode()
                    }

                    override fun onError(error: Int) {
                        if (_binding == null) return
                        // Codes 1 to 4 and the network code each map to their own message. Any
                        // other code shows no status text, but the captcha is still refreshed.
                        when (error) {
                            1 -> {
                                showStatus(
                                    getString(R.string.get_sms_session_error), isError = true,
                                    withProgress = false
                                )
                            }
                            2 -> {
                                showStatus(
                                    getString(R.string.get_sms_capcha_error), isError = true,
                                    withProgress = false
                                )
                            }
                            3 -> {
                                showStatus(
                                    getString(R.string.phone_number_error), isError = true,
                                    withProgress = false
                                )
                            }
                            4 -> {
                                showStatus(
                                    getString(R.string.get_sms_send_error), isError = true,
                                    withProgress = false
                                )
                            }
                            GetSMSCodeThread.RESULT_INET_ERROR -> {
                                showStatus(
                                    getString(R.string.get_sms_net_error), isError = true,
                                    withProgress = false
                                )
                            }
                        }
                        // A new captcha is fetched after every failed request, so each retry is
                        // sent with a fresh answer.
                        updateCaptcha()
                    }
                })
            thread.start()
            runningThread = thread
        } catch (_: NumberParseException) {
            binding.tilPhoneNumber.error = getString(R.string.phone_number_error)
        }
    }

    private fun sendSMSCode() {
        val parent = activity as? MainMaterialActivity ?: return
        // The keyboard is hidden even when the guard below rejects the call.
        parent.hideKeyboard()

        if (isCodeChecking) return
        isCodeChecking = true

        val smsCode = binding.etSMSCode.text?.toString() ?: ""

        showStatus(getString(R.string.sending_info), isError = false, withProgress = true)
        // Sends the entered code with the session cookie. The callbacks either move on to account
        // selection or report the error and usually restart from the phone stage.
        val thread = SendSMSCodeThread(savedSessionCookie, smsCode,
            object : SendSMSCodeThread.SendSMSCodeThreadCallback {
                override fun onOk(
                    accounts: ArrayList<SendSMSCodeThread.DriverAccount>,
                    notice: String, cookie: String,
                ) {
                    // The new cookie and the stage change apply only while started. In every case
                    // isCodeChecking is released, so a later submit is possible.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        savedSessionCookie = cookie

                        hideStatus()
                        // Clearing the persisted send time stops a later recreation from resuming
                        // the code stage. The in-memory lastSMSSendTime is left unchanged.
                        parent.sPref.edit { putLong(LAST_SMS_SEND_TIME, 0) }
                        // A non-empty notice hides nothing but prevents switchToStageAccounts from
                        // auto-requesting the info of a lone account.
                        val shouldShowNotice = notice.isNotEmpty()
                        switchToStageAccounts(accounts, shouldShowNotice)
                    }
                    isCodeChecking = false
                }

                override fun onError(error: Int) {
                    if (_binding == null) return
                    when (error) {
                        // A wrong code keeps the code stage, so the user can retype it.
                        SendSMSCodeThread.ERROR_WRONG_SMS_CODE -> {
                            showStatus(
                                getString(R.string.get_logins_wrong_code), isError = true,
                                withProgress = false
                            )
                        }
                        // Every branch except the wrong-code and network ones sends the user back
                        // to the phone stage with a fresh captcha. The status message stays
                        // visible.
                        SendSMSCodeThread.ERROR_SESSION_LOST -> {
                            showStatus(
                                getString(R.string.get_logins_session_lost), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        SendSMSCodeThread.ERROR_NO_DATABASE_INFO -> {
                            showStatus(
                                getString(R.string.get_logins_restart_required), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        SendSMSCodeThread.ERROR_ALREADY_ACTIVATED -> {
                            showStatus(
                                getString(R.string.get_logins_restart_required), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        SendSMSCodeThread.ERROR_TOO_MANY_ATTEMPTS -> {
                            showStatus(
                                getString(R.string.get_logins_too_many_attempts), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        SendSMSCodeThread.ERROR_UNKNOWN_CODE_1 -> {
                            showStatus(
                                getString(R.string.get_logins_unknown_error, 1), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        SendSMSCodeThread.ERROR_UNKNOWN_CODE_2 -> {
                            showStatus(
                                getString(R.string.get_logins_unknown_error, 2), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        SendSMSCodeThread.ERROR_UNKNOWN_CODE_3 -> {
                            showStatus(
                                getString(R.string.get_logins_unknown_error, 3), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        // A network error keeps the current stage and reveals bSendCode.
                        SendSMSCodeThread.RESULT_INET_ERROR -> {
                            binding.bSendCode.visibility = View.VISIBLE
                            showStatus(
                                getString(R.string.get_sms_net_error), isError = true,
                                withProgress = false
                            )
                        }
                    }
                    isCodeChecking = false
                }
            })
        thread.start()
        runningThread = thread
    }

    /**
     * Requests the credentials of one account. On success it stores them in sPref, as SUMMARY
     * restoration and the login screen read them, and shows them.
     */
    private fun getAccountInfo(server_id: Int, id: Int) {
        showStatus(getString(R.string.sending_info), isError = false, withProgress = true)
        val thread = GetAccountInfoThread(savedSessionCookie, server_id, id,
            object : GetAccountInfoThread.GetAccountInfoThreadCallback {
                override fun onOk(info: GetAccountInfoThread.AccountInfo) {
                    // Returns without storing anything when the fragment is detached.
                    val parent = activity as? MainMaterialActivity ?: return
                    parent.sPref.edit {
                        putString("password", info.password)
                        putString("save_password", "1")
                        putBoolean("login_successful", true)
                        putString("login", info.login)
                        // The info's ip1 and ip2 are stored under the keys ip0 and ip1
                        // respectively.
                        putString("ip0", info.ip1)
                        putString("ip1", info.ip2)
                    }
                    switchToStageSummary(info.login, info.password)
                    hideStatus()
                }

                override fun onError(error: Int) {
                    if (_binding == null) return
                    when (error) {
                        // Code 1 shows the session-lost message. Codes 2, 3 and 20 show the
                        // restart message. Codes 8, 7, 6 and 9 show the unknown-error message with
                        // 1, 2, 3 and 4 respectively. All of these return to the phone stage.
                        1 -> {
                            showStatus(
                                getString(R.string.get_logins_session_lost), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        2, 3, 20
                        -> {
                            showStatus(
                                getString(R.string.get_logins_restart_required), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        8 -> {
                            showStatus(
                                getString(R.string.get_logins_unknown_error, 1), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        7 -> {
                            showStatus(
                                getString(R.string.get_logins_unknown_error, 2), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        6 -> {
                            showStatus(
                                getString(R.string.get_logins_unknown_error, 3), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        9 -> {
                            showStatus(
                                getString(R.string.get_logins_unknown_error, 4), isError = true,
                                withProgress = false
                            )
                            switchToStagePhone(false)
                        }
                        GetAccountInfoThread.RESULT_INET_ERROR -> {
                            binding.bSendCode.visibility = View.VISIBLE
                            showStatus(
                                getString(R.string.get_sms_net_error), isError = true,
                                withProgress = false
                            )
                        }
                    }
                }
            })
        thread.start()
        runningThread = thread
    }

    /**
     * Interrupts the countdown, clears the persisted send time, and shows only the phone and
     * captcha panel. Every call fetches a new captcha, which replaces the session cookie.
     */
    private fun switchToStagePhone(first_time: Boolean) {
        val parent = activity as? MainMaterialActivity ?: return
        if (countDownTimer?.isAlive == true) {
            countDownTimer?.interrupt()
        }
        // Only the stored value is reset. lastSMSSendTime in memory keeps its old value until the
        // next successful request.
        parent.sPref.edit { putLong(LAST_SMS_SEND_TIME, 0) }
        binding.llGetCode.visibility = View.VISIBLE
        binding.llEnterCode.visibility = View.GONE
        binding.tvResendDelay.visibility = View.GONE
        binding.bResendCode.visibility = View.GONE
        binding.llChooseAccount.visibility = View.GONE
        binding.tvGetLoginsNotice.visibility = View.GONE
        binding.llResult.visibility = View.GONE

        if (first_time) {
            autoFillPhoneNumber()
        }
        updateCaptcha()
        currentStage = STAGE.PHONE
    }

    private fun switchToStageCode() {
        // Whole seconds since the last send. For a send 12 s ago, passed is 12, so an 18-second
        // countdown runs. At 100 s resend is enabled at once. At 300 s or more, including
        // lastSMSSendTime 0, the flow returns to the phone stage.
        val passed: Long = (System.currentTimeMillis() - lastSMSSendTime) / 1000
        if (passed < 300) {
            // The message type from the server picks the voice-call or SMS description, each
            // formatted with the saved phone.
            if (savedMessageType == "voice_message") {
                binding.tvMessageSent.text = HtmlCompat.fromHtml(
                    getString(R.string.voice_code_description, savedPhone),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            } else {
                binding.tvMessageSent.text = HtmlCompat.fromHtml(
                    getString(R.string.sms_code_description, savedPhone),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            }

            binding.llGetCode.visibility = View.GONE
            binding.llEnterCode.visibility = View.VISIBLE
            binding.bResendCode.visibility = View.VISIBLE
            binding.bSendCode.visibility = View.GONE
            binding.etSMSCode.setText("")
            binding.etSMSCode.requestFocus()

            if (passed < SMS_DELAY) {
                countDownTimer =
                    CountDownTimer((SMS_DELAY - passed).toInt(), countDownTimerCallback)
                countDownTimer?.start()
                binding.tvResendDelay.visibility = View.VISIBLE
                binding.bResendCode.isEnabled = false
            } else {
                binding.tvResendDelay.visibility = View.GONE
                binding.bResendCode.isEnabled = true
            }
            currentStage = STAGE.CODE
        } else {
            switchToStagePhone(false)
        }
    }

    /**
     * Shows the account picker for the given list. With no accounts it shows only the not-found
     * text. With one account and no notice it requests that account's info at once.
     */
    private fun switchToStageAccounts(
        accounts: ArrayList<SendSMSCodeThread.DriverAccount>,
        shouldShowNotice: Boolean,
    ) {
        binding.llGetCode.visibility = View.GONE
        binding.llEnterCode.visibility = View.GONE
        binding.tvResendDelay.visibility = View.GONE
        binding.bResendCode.visibility = View.GONE
        binding.llChooseAccount.visibility = View.VISIBLE
        val accountsNumber = accounts.size
        // needLoadInfo is the inverse of shouldShowNotice, so a visible notice suppresses the
        // automatic request for a single account.
        val needLoadInfo = if (shouldShowNotice) {
            binding.tvGetLoginsNotice.visibility = View.VISIBLE
            false
        } else {
            binding.tvGetLoginsNotice.visibility = View.GONE
            true
        }

        if (accountsNumber == 0) {
            binding.tvNoAccountFound.visibility = View.VISIBLE
            binding.tvChooseAccountCaption.visibility = View.GONE
            binding.spAccounts.visibility = View.GONE
            binding.bGetAccountInfo.visibility = View.GONE
            if (countDownTimer?.isAlive == true) {
                // Setting the lifetime to 0 ends the countdown without interrupting it. onStart
                // then sees a lifetime of 0 and does not restart it.
                countDownTimer?.lifetime = 0
                binding.tvResendDelay.visibility = View.GONE
                binding.bResendCode.isEnabled = true
            }
            binding.tvResendDelay.visibility = View.GONE
            binding.bResendCode.visibility = View.GONE
        } else {
            if (accountsNumber == 1 && needLoadInfo) {
                // The request starts before the spinner adapter is set, and the spinner is still
                // shown in case the request fails.
                getAccountInfo(accounts[0].server_id, accounts[0].id)
            }
            val adapter: ArrayAdapter<SendSMSCodeThread.DriverAccount> =
                ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            adapter.addAll(accounts)
            binding.spAccounts.adapter = adapter
            binding.tvNoAccountFound.visibility = View.GONE
            binding.tvChooseAccountCaption.visibility = View.VISIBLE
            binding.spAccounts.visibility = View.VISIBLE
            binding.bGetAccountInfo.visibility = View.VISIBLE
            binding.tvResendDelay.visibility = View.GONE
            binding.bResendCode.visibility = View.GONE
        }
        currentStage = STAGE.ACCOUNTS
    }

    /**
     * Interrupts any countdown and shows only the result panel with the given login and password.
     */
    private fun switchToStageSummary(login: String, password: String) {
        if (countDownTimer?.isAlive == true) {
            countDownTimer?.interrupt()
        }
        binding.llGetCode.visibility = View.GONE
        binding.llEnterCode.visibility = View.GONE
        binding.tvResendDelay.visibility = View.GONE
        binding.bResendCode.visibility = View.GONE
        binding.llChooseAccount.visibility = View.GONE
        binding.tvGetLoginsNotice.visibility = View.GONE
        binding.llResult.visibility = View.VISIBLE
        binding.tvLogin.text = login
        binding.tvPassword.text = password
        currentStage = STAGE.SUMMARY
    }
}

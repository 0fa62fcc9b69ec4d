/*
 * Shows a privacy-consent gate at startup and opens MainActivity only after the user has agreed.
 * onCreate reads a stored agreement flag through MyPreferences: if it is set, the activity moves
 * on straight away, and if not, it shows a dialog containing a web view and a tappable policy
 * link. Agreeing stores the flag, starts the push and analytics setup, and registers for push.
 * When registration succeeds, the flag is checked again, which now opens MainActivity. Refusing or
 * cancelling at either point closes the activity without storing anything.
 */
package com.brinovik.imatrix.imatrix_flutter.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brinovik.imatrix.imatrix_flutter.MainActivity
import com.brinovik.imatrix.imatrix_flutter.MyPreferences
import com.brinovik.imatrix.imatrix_flutter.R
import com.brinovik.imatrix.imatrix_flutter.app.MyApplication
import com.brinovik.imatrix.imatrix_flutter.helper.PushHelper
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushRegisterCallback
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

class StartActivity : Activity() {
    /**
     * Both views are bound in initView, which runs before initViewClick, so the listeners are set
     * on views that have been found.
     */
    private var tvConsent: TextView? = null
    private var tvRefuse: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        initView()
        initViewClick()
        getPrivacyPolicy(this)
        // The hash is computed here, but its return value is not kept; the only visible effect is
        // the debug log written by toHex.
        getSignatures(this)
    }

    private fun initView() {
        tvConsent = findViewById(R.id.tvConsent)
        tvRefuse = findViewById(R.id.tvRefuse)

    }

    private fun initViewClick() {
        tvRefuse?.setOnClickListener {
            finish()
        }
        tvConsent?.setOnClickListener {
            // Inside this lambda, `this` is the activity, so it is passed as the Context.
            setPrivacyPolicy(this)
        }
    }

    private fun setPrivacyPolicy(context: Context) {
        // The flag is stored before any SDK starts, so later launches skip the dialog even if push
        // registration fails.
        MyPreferences.getInstance(context.applicationContext).setAgreePrivacyAgreement(true)
        MyApplication.getApp().initUmengSDK()
        PushHelper.init(context.applicationContext)
        PushAgent.getInstance(context.applicationContext).register(object : UPushRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                Log.i("PushHelper", "deviceToken --> $deviceToken")
                // Runs again only after a successful registration; by then the flag is true, so
                // this opens MainActivity and finishes.
                getPrivacyPolicy(context)
            }

            // On failure the activity stays open with nothing more than a log entry; the user is
            // not moved on.
            override fun onFailure(code: String, msg: String) {
                Log.e("PushHelper", "register failure：--> code:" + code + ",desc:" + msg)
            }
        })
    }

     /**
      * Returns the certificate hash as colon-separated uppercase hex pairs, or null when either
      * caught exception occurs.
      */
     fun getSignatures(activity: Activity): String? {
        var hexSHA256: String? = null
        try {
            val sign = activity.packageManager.getPackageInfo(
                activity.packageName,
                PackageManager.GET_SIGNATURES
            ).signatures[0]
            val byteSignature: ByteArray = sign.toByteArray()
            val messageDigest = MessageDigest.getInstance("SHA256")
            hexSHA256 = toHex(messageDigest.digest(byteSignature))
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return hexSHA256
    }
    private fun toHex(bytes: ByteArray): String {
        val result = java.lang.StringBuilder()
        for (aByte in bytes) {       // bytes are signed, mask to an unsigned value
            // Example: byte -1 becomes 255 after masking, giving "FF"; byte 10 becomes "A" and is
            // padded below to "0A".
            val hex = Integer.toHexString(aByte.toInt() and 0xFF).uppercase(Locale.US)
            if (hex.length == 1) result.append("0")
            result.append(hex).append(":")
        }
        var temp = result.toString()
        // Strips the colon after the last pair, so [10, -1] gives "0A:FF"; this needs at least one
        // byte.
        temp = temp.substring(0, temp.length - 1)
        Log.d("HuaWeiRegister", "SHA256:$temp")

        return result.toString().substring(0, result.toString().length - 1)
    }

    /**
     * 获取隐私协议信息
     */
    fun getPrivacyPolicy(context: Context) {
        // Reads the flag written by setPrivacyPolicy.
        val result: Boolean = MyPreferences.getInstance(context).hasAgreePrivacyAgreement()
        postPrivacyPolicy(result)
    }
    private fun postPrivacyPolicy(policyConfirmed: Boolean) {
        if (policyConfirmed) {  // 已经同意过
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else { // 未同意过
            startDialog()
        }
    }
    /***
     * 打开隐私保护政策协议框
     */
    private fun startDialog() {

        val serviceDialog = AlertDialog.Builder(this).create()
        serviceDialog.show()
        // Non-cancelable, so back or outside taps can't dismiss it; only the two buttons close it.
        serviceDialog.setCancelable(false)
        val window = serviceDialog.window
        if (window != null) {
            // The custom layout replaces the dialog's content after show(), and the views below
            // are looked up in that window.
            window.setContentView(R.layout.dialog_initmate)
            val tvContent = window
                    .findViewById<View>(R.id.tv_content) as TextView
            val tvCancel = window
                    .findViewById<View>(R.id.tv_cancel) as TextView
            val tvAgree = window
                    .findViewById<View>(R.id.tv_agree) as TextView
            val webView = window.findViewById<View>(R.id.service_view) as WebView
            webView.settings.javaScriptEnabled = true
            // JavaScript is enabled before the agreement page loads.
            webView.loadUrl(getString(R.string.register_agreement_url))
            val builder = SpannableStringBuilder()
            val content = "点击同意，即表示您已阅读并同意上述内容及示例应用《隐私政策》"
            builder.append(content)
            // The clickable span starts at the opening bracket and covers six characters, which is
            // the bracketed policy title through its closing bracket.
            val indexStart = content.indexOf("《", 0)
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(
                            this@StartActivity,
                        ServerAgreeActivity::class.java
                    )
                    // ServerAgreeActivity receives the page title and address under these two
                    // extra keys.
                    intent.putExtra("html_title", getString(R.string.me_privacy_protection))
                    intent.putExtra("html_url", getString(R.string.me_privacy_protection_url))
                    startActivity(intent)
                    overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = resources
                            .getColor(R.color.status_bar_color)
                    //去掉下划线
                    ds.isUnderlineText = false
                }
            }, indexStart, indexStart + 6, 0)
            // Without LinkMovementMethod, taps on the ClickableSpan would not reach onClick.
            tvContent.movementMethod = LinkMovementMethod.getInstance()
            tvContent.setText(builder, TextView.BufferType.SPANNABLE)
            tvCancel.setOnClickListener { finish() }
            tvAgree.setOnClickListener {
                // The dialog is dismissed before consent is stored, so it does not stay on screen
                // while registration runs.
                serviceDialog.cancel()
                setPrivacyPolicy(this)
            }
        }
    }
}

/*
 * Shows the payment page given in the "URL" intent extra inside a WebView, behind a loading
 * dialog. The dialog closes when progress passes 70, when a load error arrives, or when the page
 * finishes with enough progress. loadProgress is shared between the two clients: the chrome client
 * records progress, and the view client reads it in onPageFinished to decide whether to reload.
 * The Back key steps back through WebView history before leaving, and finishing always reports
 * RESULT_OK.
 */
package com.velvaro.app.payment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.velvaro.app.App
import com.velvaro.app.ContextWrapper
import com.velvaro.app.R
import com.velvaro.app.accounts.AccountsPager

import java.util.Locale

import kotlinx.android.synthetic.main.activity_payment_webview.*

class PaymentWebview : AppCompatActivity() {
    // Kept so onPageFinished can reload the same address later.
    private lateinit var urlToLoad: String
    // Latest progress from 0 to 100, written by onProgressChanged and read by onPageFinished.
    private var loadProgress: Int = 0

    // The locale comes from the "Language" preference, or "en" if it is unset, and is applied
    // before any resources are resolved.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase,
                Locale(App.instance.preferences.getString("Language", "en"))))
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_webview)
        // Closes the accounts pager if an instance is held; the safe call skips this when it is
        // null.
        AccountsPager.instance?.finish()
        val extras = intent.extras
        // Launching without extras throws here because of the !! operator.
        urlToLoad = extras!!.getString("URL")
        App.setNavigationBar(this, getString(R.string.payment))

        val progressDialog = ProgressDialog(this)
        progressDialog.isIndeterminate = true
        // The Back key cancels the dialog but a tap outside it does not; cancelling also leaves
        // the activity through onBackPressed.
        progressDialog.setCancelable(true)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()
        progressDialog.setContentView(R.layout.loading)
        progressDialog.setOnCancelListener {
            progressDialog.dismiss()
            onBackPressed()
        }

        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.setBackgroundColor(resources.getColor(android.R.color.white))
        webview.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
                webview.goBack()
                return@setOnKeyListener true
            }
            false
        }
        webview.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // For example, progress 75 dismisses the dialog, so the page shows before it has
                // fully loaded.
                if (newProgress > 70)
                    progressDialog.dismiss()
                loadProgress = newProgress
            }
        }
        webview.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                progressDialog.dismiss()
            }
            override fun onPageFinished(view: WebView, url: String) {
                // Reload when the page reported finished before most of it had loaded
                if(loadProgress < 50)
                    // For example, a finish reported at progress 30 loads urlToLoad again.
                    loadUrlToView(urlToLoad)
                else
                    progressDialog.dismiss()
            }
        }
        if (App.isOnline(this)) {
            loadUrlToView(urlToLoad)
        } else {
            // Nothing is loaded when offline, and the cancelable dialog stays up.
            App.internetError(this)
        }
    }

    private fun loadUrlToView(url:String){
        // Lower-casing makes ".PDF" match too, while the unchanged url is the one that gets
        // loaded. The match can occur anywhere in the address, including the query string.
        val lowerCaseUrl = url.toLowerCase()

        // PDF files are shown through the Google Docs viewer
        if (lowerCaseUrl.contains(".pdf")) {
            val pdfUrl = "https://docs.google.com/gview?embedded=true&url=$url"
            webview.loadUrl(pdfUrl)
        } else {
            webview.loadUrl(url)
        }
    }
    override fun finish() {
        // Every exit reports RESULT_OK, including leaving with Back.
        setResult(RESULT_OK)
        super.finish()
    }
}

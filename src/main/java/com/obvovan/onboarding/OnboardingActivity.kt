/*
 * Onboarding screen with three ways forward: accepting the terms opens the main screen, while
 * login and sign-up open their screens for a result. Only the accept button records terms
 * acceptance. The activity closes itself after accepting, or when login or sign-up returns
 * RESULT_OK; any other result leaves it open.
 */
package com.obvovan.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.terms.TermsStore
import androidx.appcompat.app.AppCompatActivity
import com.obvovan.app.MangaApplication
import com.obvovan.main.LoginActivity
import com.obvovan.main.MainActivity
import com.obvovan.upsell.SignUpActivity
import com.elbenia.obvovan.R

class OnboardingActivity : AppCompatActivity() {

    /**
     * Read when the activity object is constructed, before onCreate, so the application instance
     * must already exist.
     */
    private val termsStore: TermsStore = MangaApplication.getInstance().termsStore

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1005: login or sign-up started from this screen
        if (resultCode == Activity.RESULT_OK && requestCode == 1005) {
            // Finishing stops the user from returning to onboarding after a successful login or
            // sign-up.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        findViewById<TextView>(R.id.acknowledge_terms).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                termsStore.acceptTerms()
                this@OnboardingActivity.startActivity(Intent(this@OnboardingActivity, MainActivity::class.java))
                // Finish so that Back from the main screen does not return here.
                finish()
            }
        })

        findViewById<TextView>(R.id.login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivityForResult(Intent(this@OnboardingActivity, LoginActivity::class.java),
                        1005)
            }
        })

        findViewById<TextView>(R.id.create_account).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivityForResult(Intent(this@OnboardingActivity, SignUpActivity::class.java),
                        1005)
            }
        })

    }
}

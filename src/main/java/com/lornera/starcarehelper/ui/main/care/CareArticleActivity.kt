package com.lornera.starcarehelper.ui.main.care

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R

class CareArticleActivity : AppCompatActivity() {

    companion object {
        /**
         * Callers must put the title and body into the Intent under these keys.
         */
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_CONTENT = "extra_content"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_article)
        // A missing extra leaves the field blank.
        findViewById<TextView>(R.id.article_title).text = intent.getStringExtra(EXTRA_TITLE) ?: ""
        findViewById<TextView>(R.id.article_content).text = intent.getStringExtra(EXTRA_CONTENT) ?: ""
        findViewById<TextView>(R.id.article_back).setOnClickListener { finish() }
    }
}

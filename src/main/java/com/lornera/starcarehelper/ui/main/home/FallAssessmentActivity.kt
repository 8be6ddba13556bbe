package com.lornera.starcarehelper.ui.main.home

import androidx.appcompat.app.AppCompatActivity

class FallAssessmentActivity : AppCompatActivity()

package com.lornera.starcarehelper.ui.main.form

import androidx.appcompat.app.AppCompatActivity

class NursingFormExportActivity : AppCompatActivity()

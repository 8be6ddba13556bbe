package com.lornera.starcarehelper.ui.profile

import androidx.appcompat.app.AppCompatActivity

class ProfileSetupActivity : AppCompatActivity()

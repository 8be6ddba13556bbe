package com.lornera.starcarehelper.ui.main

import androidx.fragment.app.Fragment

class MineFragment : Fragment()

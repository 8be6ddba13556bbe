package com.lornera.starcarehelper

import com.lornera.starcarehelper.util.WaterIntakeStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    @Test
    fun waterAddsUpAndResets() {
        WaterIntakeStore.addWater(250)
        WaterIntakeStore.addWater(500)
        assertEquals(750, WaterIntakeStore.getTodayWaterMl())
        WaterIntakeStore.resetToday()
        assertEquals(0, WaterIntakeStore.getTodayWaterMl())
    }
}

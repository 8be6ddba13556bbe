/*
 * Robolectric tests call the util stores and ScheduleViewModel directly, with no screens involved.
 * They check that vitals are grouped per calendar day, that malformed stored JSON reads back as an
 * empty list, that the daily water total resets when the stored day changes, that a schedule save
 * needs both a date and a shift, that lessons are seeded once and reloaded when a stored hash
 * stops matching, and that templates default to on. Several tests write raw keys through
 * MMKVStore.putString to put a store into states its public methods don't reach.
 */
package com.lornera.starcarehelper

import com.lornera.starcarehelper.ui.main.schedule.ScheduleViewModel
import com.lornera.starcarehelper.ui.main.schedule.ShiftType
import com.lornera.starcarehelper.util.LessonStore
import com.lornera.starcarehelper.util.MMKVStore
import com.lornera.starcarehelper.util.ScheduleStore
import com.lornera.starcarehelper.util.SeedGson
import com.lornera.starcarehelper.util.SeedStore
import com.lornera.starcarehelper.util.TemplatePreferenceStore
import com.lornera.starcarehelper.util.VitalsStore
import com.lornera.starcarehelper.util.WaterIntakeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    /**
     * Milliseconds in a day, 86,400,000.
     */
    private val day = 24L * 3600 * 1000

    @Test
    fun vitalsDayMapRunsOldestToTodayWithEachDaysNewestReading() {
        val now = System.currentTimeMillis()
        // Readings are added out of time order, and the glucose reading and the one 40 days back
        // should be left out of the week map.
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 150, diastolic = 95, createdAt = now - 2 * day))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 120, diastolic = 80, createdAt = now - 1000))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 130, diastolic = 85, createdAt = now - 2000))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "glucose", glucose = 6.1, createdAt = now))
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 110, diastolic = 70, createdAt = now - 40 * day))

        // The week map is keyed by yyyy-MM-dd, runs from six days back to today, and holds null
        // for days without a reading.
        val week = VitalsStore.getLast7DaysByType("bp")
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        assertEquals(7, week.size)
        assertEquals(fmt.format(Date()), week.keys.last())
        assertEquals(fmt.format(Date(now - 6 * day)), week.keys.first())
        // Today has two bp readings, 120 at now-1000 and 130 at now-2000; the newer one, 120, is
        // kept.
        assertEquals(120, week.values.last()?.systolic)
        assertEquals(150, week[fmt.format(Date(now - 2 * day))]?.systolic)
        // Only today and two days back have values: five readings minus glucose, the 40-day one
        // and today's older duplicate.
        assertEquals(2, week.values.filterNotNull().size)
        // The 30-day map holds one key per day even when most values are null.
        assertEquals(30, VitalsStore.getLast30DaysByType("bp").size)
        // History is newest first by createdAt, not by insertion: 120, 130, 150, then 110 from 40
        // days back.
        assertEquals(listOf(120, 130, 150, 110), VitalsStore.getHistoryByType("bp").map { it.systolic })
    }

    @Test
    fun corruptJsonReadsAsEmpty() {
        // Overwrites the raw list that VitalsStore reads with text that cannot parse.
        MMKVStore.putString("vital_record_list", "{not json")
        assertTrue(VitalsStore.getAllVitals().isEmpty())
    }

    @Test
    fun waterAddsUpResetsAndStartsAgainOnANewDay() {
        WaterIntakeStore.addWater(250)
        WaterIntakeStore.addWater(500)
        // Additions add up within the day: 250 + 500 = 750.
        assertEquals(750, WaterIntakeStore.getTodayWaterMl())
        WaterIntakeStore.resetToday()
        assertEquals(0, WaterIntakeStore.getTodayWaterMl())
        WaterIntakeStore.addWater(250)
        // Setting the stored day to a past day makes today's total read 0, although 250 was just
        // added.
        MMKVStore.putString("water_intake_date", "2000-01-01")
        assertEquals(0, WaterIntakeStore.getTodayWaterMl())
    }

    @Test
    fun scheduleSaveNeedsDateAndShift() {
        val vm = ScheduleViewModel(RuntimeEnvironment.getApplication())
        // Saving with no date picked returns null and stores nothing.
        assertNull(vm.saveSchedule("王阿姨", ""))
        vm.pickDate(1)
        assertNull(vm.saveSchedule("王阿姨", ""))
        vm.pickShift(ShiftType.NIGHT)
        // With both a date and a shift the save returns the date label paired with the shift
        // label.
        val saved = vm.saveSchedule("王阿姨", "夜间翻身")
        val date = vm.days.value!![1].dateLabel
        assertEquals(date to "夜班", saved)
        // single() also checks that exactly one schedule was stored for that date.
        assertEquals("王阿姨", ScheduleStore.getSchedulesForDate(date).single().caregiverName)
    }

    @Test
    fun lessonsSeedOnceAndAgainWhenTheAssetChanges() {
        val app = RuntimeEnvironment.getApplication()
        SeedStore.seedAllIfNeeded(app)
        val seeded = LessonStore.get()
        assertTrue(seeded.isNotEmpty())
        // A lesson without coverColor gets SeedGson's fallback.
        assertTrue(seeded.all { it.coverColor.isNotBlank() && it.blocks.isNotEmpty() })
        // An explicit null read time also gets the fallback of 5 minutes.
        assertEquals(5, SeedGson.lessonsFrom("""[{"id":"a","readTime":null}]""").single().readTime)

        // The emptied list survives a second seed and a refresh, so neither reloads while the
        // stored hash still matches.
        LessonStore.save(emptyList())
        SeedStore.seedAllIfNeeded(app)
        SeedStore.refreshLessonsIfAssetUpdated(app)
        assertTrue(LessonStore.get().isEmpty())

        // A stored hash that no longer matches stands for an updated asset.
        MMKVStore.putString("seed_lessons_hash", "old")
        // Reloading from the asset brings back the same list the first seed produced.
        SeedStore.refreshLessonsIfAssetUpdated(app)
        assertEquals(seeded, LessonStore.get())
    }

    @Test
    fun templatesAreOnUntilSwitchedOff() {
        val all = listOf("a", "b", "c")
        // Nothing stored means every id counts as enabled.
        assertEquals(all, TemplatePreferenceStore.enabledIds(all))
        TemplatePreferenceStore.setEnabled("b", false)
        // Switching one id off drops only that id and keeps the rest in input order; switching it
        // back on restores the full list.
        assertEquals(listOf("a", "c"), TemplatePreferenceStore.enabledIds(all))
        TemplatePreferenceStore.setEnabled("b", true)
        assertEquals(all, TemplatePreferenceStore.enabledIds(all))
    }
}

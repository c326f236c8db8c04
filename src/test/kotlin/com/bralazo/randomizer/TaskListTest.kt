/*
 * Tests where the task list comes from. Offline, draws come from the bundled list. Online, the
 * list comes from a tab served by Host.sheets, and it is cached in drive_data under "lang" plus
 * the language code, where a later offline launch finds it. The last test checks how
 * TitleBodyDriveObject and SettingsDriveObject read hand-built rows.
 */
package com.bralazo.randomizer

import com.bralazo.randomizer.API.API
import com.bralazo.randomizer.models.SettingsDriveObject
import com.bralazo.randomizer.models.TitleBodyDriveObject
import com.bralazo.randomizer.ui.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class TaskListTest {

    private val bundledTitles = listOf("מסע אל המטבח", "ריקוד", "שיר", "מחמאה")
    /**
     * The titles the draws are expected to come from when the stub's IW tab is served or cached.
     */
    private val sheetTitles = listOf("מסע אל המרפסת", "קפיצות", "בדיחה")

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun offlineStartDrawsFromTheBundledList() {
        Host.offline()
        assertTrue(Host.draw(Host.launch().get() as WelcomeActivity) in bundledTitles)
    }

    @Test
    fun onlineStartTakesTheSheetAndCachesIt() {
        val sheets = Host.sheets()
        try {
            val activity = Host.launch().get() as WelcomeActivity
            // waitFor lets real time pass until the HTTP answer is cached under langiw.
            assertTrue(Host.waitFor(10_000) { Host.prefs("drive_data").getString("langiw", "") != "" })
            assertTrue(Host.draw(activity) in sheetTitles)
        } finally {
            sheets.stop(0)
        }
        // With the server stopped and the network off, the next launch still draws sheet titles,
        // which come from the cache.
        Host.offline()
        assertTrue(Host.draw(Host.launch().get() as WelcomeActivity) in sheetTitles)
    }

    @Test
    fun aTabTheSheetLacksLeavesTheList() {
        // With fr stored, the app asks for a tab the stub lacks. Nothing is cached under langfr,
        // and draws fall back to the bundled list.
        Host.prefs("locale_settings").edit().putString("locale_lang", "fr").commit()
        val sheets = Host.sheets()
        try {
            val activity = Host.launch().get() as WelcomeActivity
            Host.waitFor(2000)
            assertEquals("", Host.prefs("drive_data").getString("langfr", ""))
            assertTrue(Host.draw(activity) in bundledTitles)
        } finally {
            sheets.stop(0)
        }
    }

    @Test
    fun settingsComeFromTheSettingsTab() {
        val sheets = Host.sheets()
        try {
            // Calls the settings endpoint directly through the app's API client, with no activity
            // involved.
            val settings = API.APIClient.client.create(API.ApiInterface::class.java)
                .getSettings("key").execute().body()!!
            assertEquals(listOf("iw", "en"), settings.getLanguagesArray())
            assertEquals(7, settings.getDayStartTimeHour())
            assertEquals(19, settings.getNightStartTimeHour())
        } finally {
            sheets.stop(0)
        }
    }

    @Test
    fun titlesPairWithBodiesAndATabWithoutBodiesIsNotTaken() {
        // Two titles and one body: only "one" has a partner.
        val cached = """{"range":"IW!A1:B3","values":[["headline","one","two"],["body","only"]]}"""
        Host.prefs("drive_data").edit().putString("langiw", cached).commit()
        val folder = Files.createTempDirectory("sheets")
        Files.createDirectories(folder.resolve("SPREADSHEET_ID"))
        // The served tab has a title and no body, so it is not taken and the cached tab stays as
        // it was.
        Files.writeString(folder.resolve("SPREADSHEET_ID/IW.tsv"), "headline\nlone\n")
        val sheets = Host.sheets(folder)
        try {
            val activity = Host.launch().get() as WelcomeActivity
            Host.waitFor(2000)
            assertEquals(cached, Host.prefs("drive_data").getString("langiw", ""))
            repeat(5) {
                // Titles pair with bodies by position, so "two" is never drawn. The 12 s advance
                // closes each draw before the next one starts.
                assertEquals("one", Host.draw(activity))
                Host.advance(12_000)
            }
        } finally {
            sheets.stop(0)
        }
    }

    @Test
    fun sheetObjectRules() {
        val titleBody = TitleBodyDriveObject()
        // For each key the first row with a value is used. The bare headline row is skipped and
        // the "c" row is ignored, giving [a, b]. Likewise the empty lang cell gives way to "en".
        titleBody.values = lists(
            listOf("headline"), listOf("headline", "a", "b"), listOf("headline", "c"),
            listOf("body", "1"), listOf("lang", ""), listOf("lang", "en")
        )
        assertEquals(listOf("a", "b"), titleBody.titleArray)
        assertEquals(listOf("1"), titleBody.bodyArray)
        assertEquals("en", titleBody.getLangString())
        assertEquals("", TitleBodyDriveObject().getLangString())
        assertTrue(titleBody.isEmpty())
        assertFalse(TitleBodyDriveObject("IW!A1:B4").isEmpty())

        val settings = SettingsDriveObject()
        // With no rows the defaults hold: day starts at 6, night at 18, and there are no
        // languages.
        assertEquals(6, settings.getDayStartTimeHour())
        assertEquals(18, settings.getNightStartTimeHour())
        assertEquals(listOf<String>(), settings.getLanguagesArray())
        // The first row with a value decides. Day takes "9" once the empty cell is skipped.
        // Night's first value is "7pm", which is not a number, so 18 stays even though "20"
        // follows.
        settings.values = lists(
            listOf("dayTimeStart", ""), listOf("dayTimeStart", "9"),
            listOf("nightTimeStart", "7pm"), listOf("nightTimeStart", "20"), listOf("language", "en")
        )
        assertEquals(9, settings.getDayStartTimeHour())
        assertEquals(18, settings.getNightStartTimeHour())
        assertEquals(listOf("en"), settings.getLanguagesArray())
    }

    private fun lists(vararg lists: List<String>) = ArrayList(lists.map { ArrayList(it) })
}

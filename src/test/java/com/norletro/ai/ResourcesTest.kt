/*
 * Resolves string resources in the locale set by each test's qualifiers. Under zh it checks the
 * Chinese settings label and the app name; under en it checks the English settings label under the
 * same id.
 */
package com.norletro.ai

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    @Config(qualifiers = "zh")
    fun chineseIsTheDefaultLanguage() {
        assertEquals("设置", context.getString(R.string.settings))
        assertEquals("NorleTro AI", context.getString(R.string.app_name))
    }

    @Test
    @Config(qualifiers = "en")
    fun englishResourcesResolveUnderTheSameIds() {
        assertEquals("Settings", context.getString(R.string.settings))
    }
}

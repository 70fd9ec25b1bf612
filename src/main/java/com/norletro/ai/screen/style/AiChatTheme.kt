/*
 * Picks the Material 3 color scheme for the app's composables from two string settings and wraps
 * the caller's content in it. Ten fixed schemes, a light and a dark one for each of five palettes,
 * are top-level values built once and reused. AiChatTheme first works out whether the theme is
 * dark from themeMode, then chooses a palette from colorStyle. It falls back to the blue pair when
 * the style is unknown or dynamic color is unavailable. The chosen scheme goes to MaterialTheme,
 * and a Surface filled with that scheme's background sits between the theme and the content, so
 * screens inherit both the colors and a matching default content color.
 */
package com.norletro.ai.screen.style

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

// ===== 蓝色主题 =====
// Light Blue
private val LightBlue = lightColorScheme(
    primary = Color(0xFF0061A4),               // Primary blue
    onPrimary = Color(0xFFFFFFFF),             // Text on primary
    primaryContainer = Color(0xFFD1E4FF),
    onPrimaryContainer = Color(0xFF001D36),
    secondary = Color(0xFF535F70),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD7E3F7),
    onSecondaryContainer = Color(0xFF101C2B),

    tertiary = Color(0xFF6B5778),
    onTertiary = Color.White,

    surfaceVariant = Color(0xFFDFE2EB),
    onSurfaceVariant = Color(0xFF43474E),

    surface = Color(0xFFFDFBFF),
    onSurface = Color(0xFF1A1C1E),             // Text color

    tertiaryContainer = Color(0xFFF2DAFF),
    onTertiaryContainer = Color(0xFF251431),

    background = Color(0xFFFDFBFF),            // Page main background
    onBackground = Color(0xFF1A1C1E),

    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),

    outline = Color(0xFF73777F),
    outlineVariant = Color(0xFFC3C6CF),
    scrim = Color.Black,                       // Full screen overlay
    inverseSurface = Color(0xFF2F3033),
    inverseOnSurface = Color(0xFFF1F0F4),

    inversePrimary = Color(0xFF9ECAFF),
    surfaceDim = Color(0xFFDADCE2),
    surfaceBright = Color(0xFFFDFBFF),
    surfaceTint = Color(0xFF0061A4),           // Elevation shadow (same as primary)
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF7F5FA),
    surfaceContainer = Color(0xFFF1EFF4),       // Default container level
    surfaceContainerHigh = Color(0xFFEBE9EF),
    surfaceContainerHighest = Color(0xFFE5E3E9),
)

/**
 * Dark counterpart of LightBlue; the two are built as a matched pair. DarkBlue's primary is
 * LightBlue's inversePrimary and the reverse, its onPrimaryContainer repeats LightBlue's
 * primaryContainer, and its inverseOnSurface repeats LightBlue's inverseSurface, so inverse
 * elements look like the opposite mode's normal ones. Within this scheme, surface, background,
 * surfaceDim and surfaceContainerLow share one value, inverseSurface equals onSurface,
 * outlineVariant equals surfaceVariant, and surfaceTint equals primary. Editing one of these
 * values without its partners breaks the pairing.
 */
private val DarkBlue = darkColorScheme(
    primary = Color(0xFF9ECAFF),
    onPrimary = Color(0xFF003258),
    primaryContainer = Color(0xFF00497D),
    onPrimaryContainer = Color(0xFFD1E4FF),

    secondary = Color(0xFFBBC7DB),
    onSecondary = Color(0xFF253140),
    secondaryContainer = Color(0xFF3B4858),
    onSecondaryContainer = Color(0xFFD7E3F7),

    tertiary = Color(0xFFD7BDE4),
    onTertiary = Color(0xFF3B2948),
    tertiaryContainer = Color(0xFF523F5F),
    onTertiaryContainer = Color(0xFFF2DAFF),

    surface = Color(0xFF1A1C1E),
    onSurface = Color(0xFFE2E2E6),
    surfaceVariant = Color(0xFF43474E),
    onSurfaceVariant = Color(0xFFC3C7CF),

    background = Color(0xFF1A1C1E),
    onBackground = Color(0xFFE2E2E6),

    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),

    outline = Color(0xFF8D9199),
    outlineVariant = Color(0xFF43474E),
    scrim = Color(0xFF000000),
    inverseSurface = Color(0xFFE2E2E6),
    inverseOnSurface = Color(0xFF2F3033),
    inversePrimary = Color(0xFF0061A4),

    surfaceDim = Color(0xFF1A1C1E),
    surfaceBright = Color(0xFF383A3D),
    surfaceTint = Color(0xFF9ECAFF),

    surfaceContainerLowest = Color(0xFF141618),
    surfaceContainerLow = Color(0xFF1A1C1E),
    surfaceContainer = Color(0xFF1E2022),
    surfaceContainerHigh = Color(0xFF282A2D),
    surfaceContainerHighest = Color(0xFF333538)
)

// ===== 绿色主题 =====
// Light Green
private val LightGreen = lightColorScheme(
    primary = Color(0xFF006E1C),               // Primary green
    onPrimary = Color(0xFFFFFFFF),             // Text on primary
    primaryContainer = Color(0xFF8EF893),
    onPrimaryContainer = Color(0xFF002204),

    secondary = Color(0xFF53634F),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6E8D1),
    onSecondaryContainer = Color(0xFF111F10),

    tertiary = Color(0xFF39656B),
    onTertiary = Color.White,

    surfaceVariant = Color(0xFFDEE5D8),
    onSurfaceVariant = Color(0xFF424940),

    surface = Color(0xFFFCFDF6),
    onSurface = Color(0xFF1A1C19),             // Text color

    tertiaryContainer = Color(0xFFBCEBF2),
    onTertiaryContainer = Color(0xFF001F23),

    background = Color(0xFFFCFDF6),            // Page main background
    onBackground = Color(0xFF1A1C19),

    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),

    outline = Color(0xFF72796E),
    outlineVariant = Color(0xFFC2C9BD),
    scrim = Color.Black,                       // Full screen overlay
    inverseSurface = Color(0xFF2F312C),
    inverseOnSurface = Color(0xFFF1F2EC),

    inversePrimary = Color(0xFF73DB7A),
    surfaceDim = Color(0xFFDCDDD6),
    surfaceBright = Color(0xFFFCFDF6),
    surfaceTint = Color(0xFF006E1C),           // Elevation shadow (same as primary)
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF6F7F0),
    surfaceContainer = Color(0xFFF0F1EA),       // Default container level
    surfaceContainerHigh = Color(0xFFEAEBE4),
    surfaceContainerHighest = Color(0xFFE4E5DF),

    )

/**
 * Green dark scheme, built by the same pairing rules as DarkBlue: primary and inversePrimary are
 * swapped with LightGreen's, onPrimaryContainer repeats LightGreen's primaryContainer, and
 * surface, background, surfaceDim and surfaceContainerLow share one value. The four error roles
 * are identical across all five dark schemes, and the light schemes share one error set of their
 * own, so error styling never changes with colorStyle. A change to the error colors has to be
 * copied into every scheme to keep that true.
 */
private val DarkGreen = darkColorScheme(
    primary = Color(0xFF73DB7A),
    onPrimary = Color(0xFF003A0C),
    primaryContainer = Color(0xFF005311),
    onPrimaryContainer = Color(0xFF8EF893),

    secondary = Color(0xFFBACCB5),
    onSecondary = Color(0xFF263522),
    secondaryContainer = Color(0xFF3B4B39),
    onSecondaryContainer = Color(0xFFD6E8D1),

    tertiary = Color(0xFFA1CED6),
    onTertiary = Color(0xFF01363C),
    tertiaryContainer = Color(0xFF1F4D53),
    onTertiaryContainer = Color(0xFFBCEBF2),

    surface = Color(0xFF1A1C19),
    onSurface = Color(0xFFE2E3DD),
    surfaceVariant = Color(0xFF424940),
    onSurfaceVariant = Color(0xFFC2C9BD),

    background = Color(0xFF1A1C19),
    onBackground = Color(0xFFE2E3DD),

    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),

    outline = Color(0xFF8C9388),
    outlineVariant = Color(0xFF424940),
    scrim = Color(0xFF000000),
    inverseSurface = Color(0xFFE2E3DD),
    inverseOnSurface = Color(0xFF2F312C),
    inversePrimary = Color(0xFF006E1C),

    surfaceDim = Color(0xFF1A1C19),
    surfaceBright = Color(0xFF383A37),
    surfaceTint = Color(0xFF73DB7A),

    surfaceContainerLowest = Color(0xFF141713),
    surfaceContainerLow = Color(0xFF1A1C19),
    surfaceContainer = Color(0xFF1E201D),
    surfaceContainerHigh = Color(0xFF282B27),
    surfaceContainerHighest = Color(0xFF333532)
)

// ===== 青色主题 =====
// Theme 3: Teal/Cyan
private val LightTeal = lightColorScheme(
    primary = Color(0xFF006A60),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFF70F7E6),
    onPrimaryContainer = Color(0xFF00201B),

    secondary = Color(0xFF4A635E),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCCE8E1),
    onSecondaryContainer = Color(0xFF051F1C),

    tertiary = Color(0xFF416277),
    onTertiary = Color.White,

    surfaceVariant = Color(0xFFDBE5DF),
    onSurfaceVariant = Color(0xFF3F4945),

    surface = Color(0xFFF5FBF8),
    onSurface = Color(0xFF171D1B),

    tertiaryContainer = Color(0xFFC4E7FF),
    onTertiaryContainer = Color(0xFF001E2D),

    background = Color(0xFFF5FBF8),
    onBackground = Color(0xFF171D1B),

    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),

    outline = Color(0xFF6F7975),
    outlineVariant = Color(0xFFBFC9C4),
    scrim = Color.Black,
    inverseSurface = Color(0xFF2B322F),
    inverseOnSurface = Color(0xFFECF2EF),

    inversePrimary = Color(0xFF4FDBCC),
    surfaceDim = Color(0xFFD5DBD8),
    surfaceBright = Color(0xFFF5FBF8),
    surfaceTint = Color(0xFF006A60),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFEEF5F1),
    surfaceContainer = Color(0xFFE8EFEC),
    surfaceContainerHigh = Color(0xFFE2E9E6),
    surfaceContainerHighest = Color(0xFFDCE3E0)
)

/**
 * Teal dark scheme. In LightTeal, surface, background and surfaceBright are one value. Here
 * surfaceBright gets its own value, while surface, background, surfaceDim and surfaceContainerLow
 * coincide. The five container levels, Lowest through Highest, each get a distinct value, with Low
 * sitting on the base surface value.
 */
private val DarkTeal = darkColorScheme(
    primary = Color(0xFF4FDBCC),
    onPrimary = Color(0xFF003731),
    primaryContainer = Color(0xFF005048),
    onPrimaryContainer = Color(0xFF70F7E6),

    secondary = Color(0xFFB1CCC6),
    onSecondary = Color(0xFF1C3531),
    secondaryContainer = Color(0xFF334B46),
    onSecondaryContainer = Color(0xFFCCE8E1),

    tertiary = Color(0xFFA8CBE2),
    onTertiary = Color(0xFF0E3549),
    tertiaryContainer = Color(0xFF284A5E),
    onTertiaryContainer = Color(0xFFC4E7FF),

    surface = Color(0xFF171D1B),
    onSurface = Color(0xFFE0E3E0),
    surfaceVariant = Color(0xFF3F4945),
    onSurfaceVariant = Color(0xFFBFC9C4),

    background = Color(0xFF171D1B),
    onBackground = Color(0xFFE0E3E0),

    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),

    outline = Color(0xFF89938F),
    outlineVariant = Color(0xFF3F4945),
    scrim = Color(0xFF000000),
    inverseSurface = Color(0xFFE0E3E0),
    inverseOnSurface = Color(0xFF2B322F),
    inversePrimary = Color(0xFF006A60),

    surfaceDim = Color(0xFF171D1B),
    surfaceBright = Color(0xFF353B39),
    surfaceTint = Color(0xFF4FDBCC),

    surfaceContainerLowest = Color(0xFF111816),
    surfaceContainerLow = Color(0xFF171D1B),
    surfaceContainer = Color(0xFF1B211F),
    surfaceContainerHigh = Color(0xFF252B29),
    surfaceContainerHighest = Color(0xFF303634)
)

// ===== 紫色主题 =====
// Theme 4: Purple
private val LightPurple = lightColorScheme(
    primary = Color(0xFF753A90),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFF8D8FF),
    onPrimaryContainer = Color(0xFF2C0051),

    secondary = Color(0xFF655A6C),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFECDDF2),
    onSecondaryContainer = Color(0xFF201727),

    tertiary = Color(0xFF80515C),
    onTertiary = Color.White,

    surfaceVariant = Color(0xFFE9DFEA),
    onSurfaceVariant = Color(0xFF4A454E),

    surface = Color(0xFFFFF7FE),
    onSurface = Color(0xFF1D1B1E),

    tertiaryContainer = Color(0xFFFFD9DF),
    onTertiaryContainer = Color(0xFF32101A),

    background = Color(0xFFFFF7FE),
    onBackground = Color(0xFF1D1B1E),

    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),

    outline = Color(0xFF7C757E),
    outlineVariant = Color(0xFFCDC4CE),
    scrim = Color.Black,
    inverseSurface = Color(0xFF322F33),
    inverseOnSurface = Color(0xFFF5EEF5),

    inversePrimary = Color(0xFFE8B4FF),
    surfaceDim = Color(0xFFE2D8E3),
    surfaceBright = Color(0xFFFFF7FE),
    surfaceTint = Color(0xFF753A90),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFFCF1FD),
    surfaceContainer = Color(0xFFF6EBF7),
    surfaceContainerHigh = Color(0xFFF0E5F1),
    surfaceContainerHighest = Color(0xFFEBDFEC)
)

/**
 * Purple dark scheme, paired with LightPurple by the same swaps. Primary and inversePrimary trade
 * places, onPrimaryContainer and onSecondaryContainer repeat LightPurple's primaryContainer and
 * secondaryContainer, and inverseOnSurface repeats LightPurple's inverseSurface.
 */
private val DarkPurple = darkColorScheme(
    primary = Color(0xFFE8B4FF),
    onPrimary = Color(0xFF470068),
    primaryContainer = Color(0xFF5B1F78),
    onPrimaryContainer = Color(0xFFF8D8FF),

    secondary = Color(0xFFD0C0D6),
    onSecondary = Color(0xFF362C3C),
    secondaryContainer = Color(0xFF4D4352),
    onSecondaryContainer = Color(0xFFECDDF2),

    tertiary = Color(0xFFEEB8C5),
    onTertiary = Color(0xFF4C2530),
    tertiaryContainer = Color(0xFF663A45),
    onTertiaryContainer = Color(0xFFFFD9DF),

    surface = Color(0xFF1D1B1E),
    onSurface = Color(0xFFE7E0E6),
    surfaceVariant = Color(0xFF4A454E),
    onSurfaceVariant = Color(0xFFCCC4CE),

    background = Color(0xFF1D1B1E),
    onBackground = Color(0xFFE7E0E6),

    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),

    outline = Color(0xFF969098),
    outlineVariant = Color(0xFF4A454E),
    scrim = Color(0xFF000000),
    inverseSurface = Color(0xFFE7E0E6),
    inverseOnSurface = Color(0xFF322F33),
    inversePrimary = Color(0xFF753A90),

    surfaceDim = Color(0xFF1D1B1E),
    surfaceBright = Color(0xFF3B383D),
    surfaceTint = Color(0xFFE8B4FF),

    surfaceContainerLowest = Color(0xFF171519),
    surfaceContainerLow = Color(0xFF1D1B1E),
    surfaceContainer = Color(0xFF211F22),
    surfaceContainerHigh = Color(0xFF2C292D),
    surfaceContainerHighest = Color(0xFF373438)
)

// ===== 橙色主题 =====
// 主题5：橙色
private val LightOrange = lightColorScheme(
    primary = Color(0xFF9E4400),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFFFDBC7),
    onPrimaryContainer = Color(0xFF331100),

    secondary = Color(0xFF735943),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFDCC2),
    onSecondaryContainer = Color(0xFF281806),

    tertiary = Color(0xFF5C605A),
    onTertiary = Color.White,

    surfaceVariant = Color(0xFFF4DFD7),
    onSurfaceVariant = Color(0xFF52443F),

    surface = Color(0xFFFFF8F5),
    onSurface = Color(0xFF201A17),

    tertiaryContainer = Color(0xFFE1E4DD),
    onTertiaryContainer = Color(0xFF191D18),

    background = Color(0xFFFFF8F5),
    onBackground = Color(0xFF201A17),

    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),

    outline = Color(0xFF85746D),
    outlineVariant = Color(0xFFD7C4BC),
    scrim = Color.Black,
    inverseSurface = Color(0xFF362F2C),
    inverseOnSurface = Color(0xFFFBEEE8),

    inversePrimary = Color(0xFFFFB691),
    surfaceDim = Color(0xFFE8D9D2),
    surfaceBright = Color(0xFFFFF8F5),
    surfaceTint = Color(0xFF9E4400),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFFFF2EC),
    surfaceContainer = Color(0xFFFAEBE4),
    surfaceContainerHigh = Color(0xFFF4E5DF),
    surfaceContainerHighest = Color(0xFFEFE0D9)
)

/**
 * Orange dark scheme, the last of the five pairs; AiChatTheme reaches it only for colorStyle
 * "orange" when darkTheme is true. A new palette needs a light and a dark scheme like these plus
 * its own branch in the colorStyle when. Without that branch, its name lands in the else branch
 * and renders blue.
 */
private val DarkOrange = darkColorScheme(
    primary = Color(0xFFFFB691),
    onPrimary = Color(0xFF532100),
    primaryContainer = Color(0xFF793200),
    onPrimaryContainer = Color(0xFFFFDBC7),

    secondary = Color(0xFFE7BFA0),
    onSecondary = Color(0xFF432C19),
    secondaryContainer = Color(0xFF59422E),
    onSecondaryContainer = Color(0xFFFFDCC2),

    tertiary = Color(0xFFC5C8C1),
    onTertiary = Color(0xFF2E322D),
    tertiaryContainer = Color(0xFF454843),
    onTertiaryContainer = Color(0xFFE1E4DD),

    surface = Color(0xFF201A17),
    onSurface = Color(0xFFEDE0DA),
    surfaceVariant = Color(0xFF52443F),
    onSurfaceVariant = Color(0xFFD7C3BA),

    background = Color(0xFF201A17),
    onBackground = Color(0xFFEDE0DA),

    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),

    outline = Color(0xFFA08D85),
    outlineVariant = Color(0xFF52443F),
    scrim = Color(0xFF000000),
    inverseSurface = Color(0xFFEDE0DA),
    inverseOnSurface = Color(0xFF362F2C),
    inversePrimary = Color(0xFF9E4400),

    surfaceDim = Color(0xFF201A17),
    surfaceBright = Color(0xFF3E3531),
    surfaceTint = Color(0xFFFFB691),

    surfaceContainerLowest = Color(0xFF1A1512),
    surfaceContainerLow = Color(0xFF201A17),
    surfaceContainer = Color(0xFF241E1B),
    surfaceContainerHigh = Color(0xFF2F2825),
    surfaceContainerHighest = Color(0xFF3A332F)
)

/**
 * Wraps content in the chosen Material 3 theme. Both settings are matched as exact, case-sensitive
 * strings, so an unmatched value takes a fallback path instead of failing. themeMode defaults to
 * following the system and colorStyle defaults to dynamic. Only colors are supplied; typography
 * and shapes stay at MaterialTheme's defaults.
 */
@Composable
fun AiChatTheme(
    themeMode: String = "system",
    colorStyle: String = "dynamic",
    content: @Composable () -> Unit
) {
    // Darkness is resolved first because every palette branch below depends on it. Only the exact
    // strings "dark" and "light" force a mode; "system", an empty string or a different casing
    // such as "Dark" all fall through to isSystemInDarkTheme, which reads the current
    // configuration.
    val darkTheme = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }

    // Picks a scheme from the palette name and the resolved mode. Example: themeMode "system" on a
    // device in dark mode with colorStyle "purple" gives DarkPurple. themeMode "light" with an
    // unlisted colorStyle such as "red" hits the else branch and gives LightBlue.
    val colorScheme = when (colorStyle) {
        "blue" -> if (darkTheme) DarkBlue else LightBlue
        "green" -> if (darkTheme) DarkGreen else LightGreen
        "teal" -> if (darkTheme) DarkTeal else LightTeal
        "purple" -> if (darkTheme) DarkPurple else LightPurple
        "orange" -> if (darkTheme) DarkOrange else LightOrange
        "dynamic" -> {
            // Dynamic color needs Android 12 (API 31); older devices fall back to blue
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Context is read only on API 31 and above, where the dynamic scheme functions
                // need it to reach the system's wallpaper-derived palette.
                val context = LocalContext.current
                // Dynamic schemes are built on each composition of this branch rather than held
                // like the fixed palettes, so they follow the current system colors. The dynamic
                // scheme functions require API 31, so the SDK check around them has to stay.
                if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            } else {
                // Fallback for devices below API 31. It is the same blue pair the else branch
                // uses, so "dynamic" on an older device looks identical to an unknown style.
                if (darkTheme) DarkBlue else LightBlue
            }
        }
        else -> if (darkTheme) DarkBlue else LightBlue
    }

    // Provides the chosen scheme to every MaterialTheme.colorScheme read below. Inside the content
    // lambda, MaterialTheme.colorScheme already returns the scheme just passed, so the Surface's
    // color is that scheme's background.
    MaterialTheme(
        colorScheme = colorScheme,
        content = {
            Surface(
                color = MaterialTheme.colorScheme.background
            ) {
                // Caller content runs inside the Surface, so it is painted over the background
                // color. Through Surface's default contentColorFor, it also gets onBackground as
                // its default content color. Removing the Surface would leave the default content
                // color to whatever the enclosing composition provides.
                content()
            }
        }
    )
}

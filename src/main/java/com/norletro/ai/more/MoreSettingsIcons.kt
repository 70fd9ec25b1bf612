/*
 * Gathers the icon choices for the settings screens into one place. A singleton object holds one
 * read-only property per setting or control, and each property wraps a vector from the Lucide icon
 * set in a MoreSettingsIcon. Screens read a property by name, so changing the picture for a row
 * means editing one line here instead of every caller. The object has no methods and no mutable
 * state. All its properties are built together when the object is first touched and are then
 * shared by every reader.
 */
package com.norletro.ai.more

import com.composables.icons.lucide.Aperture
import com.composables.icons.lucide.Archive
import com.composables.icons.lucide.ArchiveRestore
import com.composables.icons.lucide.ArrowLeft
import com.composables.icons.lucide.AudioLines
import com.composables.icons.lucide.Bell
import com.composables.icons.lucide.BookMarked
import com.composables.icons.lucide.BookOpen
import com.composables.icons.lucide.Bot
import com.composables.icons.lucide.BotMessageSquare
import com.composables.icons.lucide.Brain
import com.composables.icons.lucide.Cable
import com.composables.icons.lucide.CalendarClock
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.ChevronUp
import com.composables.icons.lucide.CirclePlay
import com.composables.icons.lucide.CircleUserRound
import com.composables.icons.lucide.ClipboardPaste
import com.composables.icons.lucide.Clock
import com.composables.icons.lucide.Cpu
import com.composables.icons.lucide.Database
import com.composables.icons.lucide.Download
import com.composables.icons.lucide.Eye
import com.composables.icons.lucide.FileClock
import com.composables.icons.lucide.File
import com.composables.icons.lucide.FilePlus
import com.composables.icons.lucide.FoldVertical
import com.composables.icons.lucide.FolderKanban
import com.composables.icons.lucide.Folder
import com.composables.icons.lucide.Hash
import com.composables.icons.lucide.Heading
import com.composables.icons.lucide.HeartHandshake
import com.composables.icons.lucide.Import
import com.composables.icons.lucide.Info
import com.composables.icons.lucide.Languages
import com.composables.icons.lucide.LetterText
import com.composables.icons.lucide.Lightbulb
import com.composables.icons.lucide.ListOrdered
import com.composables.icons.lucide.ListPlus
import com.composables.icons.lucide.LoaderCircle
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MessageCircle
import com.composables.icons.lucide.MessageCircleMore
import com.composables.icons.lucide.MessageSquare
import com.composables.icons.lucide.MessageSquareQuote
import com.composables.icons.lucide.MessagesSquare
import com.composables.icons.lucide.MoonStar
import com.composables.icons.lucide.MousePointerClick
import com.composables.icons.lucide.Package
import com.composables.icons.lucide.PackageOpen
import com.composables.icons.lucide.Palette
import com.composables.icons.lucide.PencilLine
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.Plug
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.Puzzle
import com.composables.icons.lucide.Quote
import com.composables.icons.lucide.Rabbit
import com.composables.icons.lucide.Radical
import com.composables.icons.lucide.RefreshCw
import com.composables.icons.lucide.Rows3
import com.composables.icons.lucide.ScanText
import com.composables.icons.lucide.ScrollText
import com.composables.icons.lucide.SendHorizontal
import com.composables.icons.lucide.Settings
import com.composables.icons.lucide.Share2
import com.composables.icons.lucide.ShieldCheck
import com.composables.icons.lucide.Sigma
import com.composables.icons.lucide.Smartphone
import com.composables.icons.lucide.Sparkle
import com.composables.icons.lucide.Sparkles
import com.composables.icons.lucide.Sun
import com.composables.icons.lucide.TextCursorInput
import com.composables.icons.lucide.Upload
import com.composables.icons.lucide.UserRound
import com.composables.icons.lucide.Vibrate
import com.composables.icons.lucide.Volume2
import com.composables.icons.lucide.WandSparkles
import com.composables.icons.lucide.WholeWord
import com.composables.icons.lucide.WrapText

/**
 * Being internal, the object is visible only inside its module. As a Kotlin object it is a single
 * instance, and every property here is initialised in declaration order on first access.
 */
internal object MoreSettingsIcons {
    /**
     * These three are named after the picture they hold rather than after a setting, unlike most
     * of the properties below.
     */
    val arrowLeft = MoreSettingsIcon(Lucide.ArrowLeft)
    val chevronRight = MoreSettingsIcon(Lucide.ChevronRight)
    val plus = MoreSettingsIcon(Lucide.Plus)

    /**
     * From here on, property names and glyph names often differ: theme wraps Sun, and fontFile
     * wraps Import rather than a font picture. To learn what a row shows, look up the property
     * here instead of guessing from its name.
     */
    val theme = MoreSettingsIcon(Lucide.Sun)
    val preferences = MoreSettingsIcon(Lucide.Settings)
    val bell = MoreSettingsIcon(Lucide.Bell)
    val shieldCheck = MoreSettingsIcon(Lucide.ShieldCheck)
    val message = MoreSettingsIcon(Lucide.MessageCircle)
    val palette = MoreSettingsIcon(Lucide.Palette)
    val moon = MoreSettingsIcon(Lucide.MoonStar)
    val download = MoreSettingsIcon(Lucide.Download)
    val send = MoreSettingsIcon(Lucide.SendHorizontal)
    val pointer = MoreSettingsIcon(Lucide.MousePointerClick)
    val indent = MoreSettingsIcon(Lucide.ListPlus)
    val collapse = MoreSettingsIcon(Lucide.ChevronUp)
    val smartphone = MoreSettingsIcon(Lucide.Smartphone)
    val blur = MoreSettingsIcon(Lucide.Aperture)
    val refresh = MoreSettingsIcon(Lucide.RefreshCw)
    val edit = MoreSettingsIcon(Lucide.PencilLine)
    val filePlus = MoreSettingsIcon(Lucide.FilePlus)
    val lineSpacing = MoreSettingsIcon(Lucide.Rows3)
    val play = MoreSettingsIcon(Lucide.Play)
    val playCircle = MoreSettingsIcon(Lucide.CirclePlay)
    val user = MoreSettingsIcon(Lucide.UserRound)
    val bot = MoreSettingsIcon(Lucide.Bot)
    val text = MoreSettingsIcon(Lucide.TextCursorInput)
    val clock = MoreSettingsIcon(Lucide.Clock)
    /**
     * token wraps the Hash glyph, and sigma wraps the Sigma glyph. Each name pairs with exactly
     * one Lucide vector.
     */
    val token = MoreSettingsIcon(Lucide.Hash)
    val lightbulb = MoreSettingsIcon(Lucide.Lightbulb)
    val sigma = MoreSettingsIcon(Lucide.Sigma)
    val fontFile = MoreSettingsIcon(Lucide.Import)
    val wrapText = MoreSettingsIcon(Lucide.WrapText)
    val letterCase = MoreSettingsIcon(Lucide.LetterText)
    /**
     * Backticks are needed because package is a Kotlin keyword, so callers must also write
     * MoreSettingsIcons.`package`.
     */
    val `package` = MoreSettingsIcon(Lucide.Package)
    val packageClosed = MoreSettingsIcon(Lucide.PackageOpen)
    val sparkles = MoreSettingsIcon(Lucide.Sparkles)

    /**
     * search wraps Settings, the same glyph as preferences, so both render the same picture. Each
     * val calls the constructor on its own, so they are separate instances, and editing one line
     * leaves the other unchanged.
     */
    val search = MoreSettingsIcon(Lucide.Settings)
    /**
     * webServer and database both wrap Database. They are likewise two separate instances showing
     * the same picture.
     */
    val webServer = MoreSettingsIcon(Lucide.Database)
    val database = MoreSettingsIcon(Lucide.Database)
    val fileClock = MoreSettingsIcon(Lucide.FileClock)
    val info = MoreSettingsIcon(Lucide.Info)
    val book = MoreSettingsIcon(Lucide.BookOpen)
    val fileText = MoreSettingsIcon(Lucide.ScrollText)
    val heart = MoreSettingsIcon(Lucide.HeartHandshake)
    val share = MoreSettingsIcon(Lucide.Share2)
    val puzzle = MoreSettingsIcon(Lucide.Puzzle)
    val file = MoreSettingsIcon(Lucide.File)
    val folder = MoreSettingsIcon(Lucide.Folder)
    val magic = MoreSettingsIcon(Lucide.WandSparkles)
    val language = MoreSettingsIcon(Lucide.Languages)
    val eye = MoreSettingsIcon(Lucide.Eye)
    val fileArchive = MoreSettingsIcon(Lucide.Archive)
    val type = MoreSettingsIcon(Lucide.WholeWord)

    /**
     * In this group the names stand for features, not pictures. For example, mpc wraps Cable and
     * world wraps BookMarked, so keep such names as they are when re-pointing a glyph.
     */
    val assistant = MoreSettingsIcon(Lucide.BotMessageSquare)
    val provider = MoreSettingsIcon(Lucide.Plug)
    val voice = MoreSettingsIcon(Lucide.AudioLines)
    val mpc = MoreSettingsIcon(Lucide.Cable)
    val world = MoreSettingsIcon(Lucide.BookMarked)
    val workspace = MoreSettingsIcon(Lucide.FolderKanban)
    val quickMessage = MoreSettingsIcon(Lucide.MessagesSquare)
    val prompt = MoreSettingsIcon(Lucide.MessageSquareQuote)
    val codeFold = MoreSettingsIcon(Lucide.FoldVertical)
    val suggest = MoreSettingsIcon(Lucide.Sparkle)

    /**
     * The three model entries use three different glyphs (Cpu, Rabbit, Heading), so their rows
     * stay visually distinct.
     */
    val model = MoreSettingsIcon(Lucide.Cpu)
    val fastModel = MoreSettingsIcon(Lucide.Rabbit)
    val titleModel = MoreSettingsIcon(Lucide.Heading)
    val ocr = MoreSettingsIcon(Lucide.ScanText)
    val compress = MoreSettingsIcon(Lucide.ArchiveRestore)

    /**
     * Several display and chat entries pair name and picture only loosely. For example, longText
     * uses ClipboardPaste, ttsQuote uses Quote and updateNotice uses Upload.
     */
    val bubble = MoreSettingsIcon(Lucide.MessageCircleMore)
    val loading = MoreSettingsIcon(Lucide.LoaderCircle)
    val haptic = MoreSettingsIcon(Lucide.Vibrate)
    val longText = MoreSettingsIcon(Lucide.ClipboardPaste)
    val ttsQuote = MoreSettingsIcon(Lucide.Quote)
    val autoTts = MoreSettingsIcon(Lucide.Volume2)
    val avatar = MoreSettingsIcon(Lucide.CircleUserRound)
    val assistantBubble = MoreSettingsIcon(Lucide.MessageSquare)
    val dateTime = MoreSettingsIcon(Lucide.CalendarClock)
    val thinking = MoreSettingsIcon(Lucide.Brain)
    val latex = MoreSettingsIcon(Lucide.Radical)
    val codeNumber = MoreSettingsIcon(Lucide.ListOrdered)
    /**
     * A new setting needs only one more val here, with any Lucide import it uses added at the top.
     */
    val updateNotice = MoreSettingsIcon(Lucide.Upload)
}

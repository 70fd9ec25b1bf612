/*
 * Builds a Material 3 top app bar for a chat screen, with a bold, looping title and an optional
 * pill-shaped button that shows the current provider and model. The caller supplies all state. The
 * composable derives one label from providerName and selectedModel and passes clicks back through
 * onSelectModel. The navigation icon and actions slots are passed through unchanged. When
 * immersiveMode is true, the bar applies zero window insets instead of the default ones.
 */
package com.norletro.ai.screen.kit

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norletro.ai.R
import com.norletro.ai.tool.VibrationUtil

/**
 * 聊天界面顶部栏组件
 * 显示标题和可选的模型信息
 *
 * @param title 主标题
 * @param navigationIcon 可选的导航图标（返回按钮等）
 * @param providerName 提供商名称（可选，用于显示模型信息）
 * @param selectedModel 已选模型名称（可选，用于显示模型信息）
 * @param onSelectModel 选择模型回调（可选）
 * @param showModelSelector 是否显示模型选择按钮
 * @param modifier Modifier
 * @param vibrationEnabled 是否启用震动反馈
 * @param containerColor 背景颜色
 * @param immersiveMode 是否启用沉浸模式
 * @param actions 顶部栏操作按钮
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Suppress("DEPRECATION")
@Composable
fun ChatTopBar(
    title: String,
    navigationIcon: (@Composable () -> Unit)? = null,
    providerName: String = "",
    selectedModel: String = "",
    onSelectModel: (() -> Unit)? = null,
    showModelSelector: Boolean = false,
    modifier: Modifier = Modifier,
    vibrationEnabled: Boolean = false,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    immersiveMode: Boolean = false,
    actions: (@Composable () -> Unit)? = null
) {
    // Read here during composition because the click lambda runs outside composition, where a
    // CompositionLocal cannot be read; the lambda captures this value for the vibration call.
    val context = LocalContext.current
    // Resolved during composition and used as a remember key, so a configuration change that
    // alters the string also rebuilds the label.
    val selectModelText = stringResource(R.string.select_model)
    // Keyed on all three inputs, so the label is recomputed only when one of them changes; for
    // example, provider "ProviderA" with model "model-x" yields "ProviderA / model-x".
    val modelLabel = remember(providerName, selectedModel, selectModelText) {
        // Both parts must be non-blank, and isNotBlank treats whitespace-only text as missing, so
        // provider "  " with any model takes the fallback branch.
        if (providerName.isNotBlank() && selectedModel.isNotBlank()) {
            "$providerName / $selectedModel"
        } else {
            // Used whenever either part is blank, so having only one of the two set still shows
            // the localized prompt.
            selectModelText
        }
    }

    // In the title row, weight(1f) gives the title whatever width the button leaves free. The
    // marquee starts immediately and repeats Int.MAX_VALUE times, and Clip means overflowing text
    // is cut off rather than ellipsized while it scrolls.
    TopAppBar(
        modifier = modifier,
        title = {
            // 标题 + 模型选择行
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // 标题
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    modifier = Modifier
                        .weight(1f)
                        .then(Modifier.basicMarquee(iterations = Int.MAX_VALUE, animationMode = androidx.compose.foundation.MarqueeAnimationMode.Immediately))
                )

                // 模型选择按钮（胶囊形状 + 对勾图标）
                if (showModelSelector && onSelectModel != null) {
                    // The spacer sits inside the condition, so the title gets no extra gap when
                    // the button is hidden.
                    Spacer(modifier = Modifier.width(8.dp))
                    // Rendered only when showModelSelector is true and a callback is given, so a
                    // true flag with a null callback shows nothing. The width is clamped to 76–142
                    // dp so a long label cannot push the title out.
                    FilledTonalButton(
                        onClick = {
                            if (vibrationEnabled) VibrationUtil.vibrateShort(context)
                            onSelectModel()
                        },
                        shape = RoundedCornerShape(18.dp),
                        modifier = Modifier.widthIn(min = 76.dp, max = 142.dp)
                    ) {
                        // Decorative only; the description is null because the label text next to
                        // it carries the meaning.
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        // A fixed 4 dp gap between the icon and the label inside the button.
                        Spacer(modifier = Modifier.width(4.dp))
                        // Capped at 88 dp and marqueed, so a long "provider / model" label scrolls
                        // on one line instead of widening the button past its maximum.
                        Text(
                            text = modelLabel,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                            modifier = Modifier
                                .widthIn(max = 88.dp)
                                .then(Modifier.basicMarquee(iterations = Int.MAX_VALUE, animationMode = androidx.compose.foundation.MarqueeAnimationMode.Immediately))
                        )
                    }
                }
            }
        },
        navigationIcon = {
            navigationIcon?.invoke()
        },
        actions = {
            actions?.invoke()
        },
        windowInsets = if (immersiveMode) WindowInsets(0, 0, 0, 0) else TopAppBarDefaults.windowInsets,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = containerColor
        )
    )
}

/*
 * Shows a step-by-step onboarding flow in Compose. A fixed list of ten pages is stepped through by
 * a local index, and each page has a glyph plus a title and body chosen for the current language.
 * The language is not stored here: the caller passes it in and gets chip taps through
 * onLanguageChange, so every text follows whatever value the caller recomposes with. Three pages
 * have an action: pinning the widget, turning on the ongoing notification and asking for the
 * microphone. Each action writes a one-line result to actionHint, which is cleared on every Next.
 * Both Skip and the last page's button end the flow through onDone.
 */
package com.tellatia.app.ui.tutorial

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.notification.IdeogramOngoingNotification
import com.tellatia.app.widget.WidgetPinHelper

/**
 * Stateless apart from the page index and hint. The caller owns the language and decides what
 * onEnableOngoingNotification and onDone actually do, so finishing or skipping is not recorded
 * here.
 */
@Composable
fun TutorialScreen(
    language: AppLanguage,
    onLanguageChange: (AppLanguage) -> Unit,
    onEnableOngoingNotification: () -> Unit,
    onDone: () -> Unit,
) {
    // Built once with no remember key, so the list is never rebuilt. Titles and bodies are lambdas
    // over the language rather than fixed strings, which lets a language change re-render every
    // page without rebuilding the list. List order is the page order: Language is index 0 and
    // Ready is the last index, which the footer relies on.
    val pages = remember {
        listOf(
            TutorialPage(
                kind = TutorialKind.Language,
                glyph = "文",
                title = { lang ->
                    when (lang) {
                        // In every title and body lambda, each language other than Portuguese or
                        // Spanish falls through to the English else branch.
                        AppLanguage.PORTUGUESE -> "Escolha o idioma"
                        AppLanguage.SPANISH -> "Elige el idioma"
                        else -> "Choose your language"
                    }
                },
                body = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Você pode mudar depois em Ajustes."
                        AppLanguage.SPANISH -> "Puedes cambiarlo luego en Ajustes."
                        else -> "You can change this later in Settings."
                    }
                },
            ),
            TutorialPage(
                kind = TutorialKind.Welcome,
                glyph = "通",
                title = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Bem-vindo ao Tellatia"
                        AppLanguage.SPANISH -> "Bienvenido a Tellatia"
                        else -> "Welcome to Tellatia"
                    }
                },
                body = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "No Android: widget na tela inicial, notificação fixa (第二) na tela de bloqueio, e prática no app — falar, desenhar e Anki."
                        AppLanguage.SPANISH -> "En Android: widget en la pantalla de inicio, notificación fija (第二) en el bloqueo, y práctica en la app."
                        else -> "On Android: home screen widget, ongoing lock-screen notification (第二), and in-app practice — speak, draw, Anki."
                    }
                },
            ),
            TutorialPage(
                kind = TutorialKind.Traditional,
                glyph = "學学",
                title = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "O tradicional vem primeiro"
                        AppLanguage.SPANISH -> "Lo tradicional va primero"
                        else -> "Traditional comes first"
                    }
                },
                body = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Em todo o Tellatia — app, widget e notificação — você vê Tradicional (繁體) antes do Simplificado (简体)."
                        AppLanguage.SPANISH -> "En todo Tellatia — app, widget y notificación — ves Tradicional (繁體) antes que Simplificado (简体)."
                        else -> "Everywhere in Tellatia — app, widget, and notification — Traditional (繁體) comes before Simplified (简体)."
                    }
                },
            ),
            TutorialPage(
                kind = TutorialKind.Widget,
                glyph = "▢",
                title = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Widget na tela inicial"
                        AppLanguage.SPANISH -> "Widget en inicio"
                        else -> "Home screen widget"
                    }
                },
                body = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Adicione o widget Tellatia (第一) na tela inicial. Toque longo na tela → Widgets → Tellatia, ou use o botão abaixo se o launcher permitir."
                        AppLanguage.SPANISH -> "Añade el widget Tellatia (第一) en inicio. Mantén pulsado → Widgets → Tellatia, o usa el botón si el launcher lo permite."
                        else -> "Add the Tellatia widget (第一) to your home screen. Long-press → Widgets → Tellatia, or use the button below if your launcher supports pinning."
                    }
                },
            ),
            TutorialPage(
                kind = TutorialKind.OngoingNotification,
                glyph = "第二",
                title = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Notificação fixa"
                        AppLanguage.SPANISH -> "Notificación fija"
                        else -> "Ongoing notification"
                    }
                },
                body = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Equivalente à Dynamic Island no Android: uma notificação contínua com o ideograma (第二), visível na barra e na tela de bloqueio. Ative a permissão de notificações."
                        AppLanguage.SPANISH -> "Equivalente a Dynamic Island en Android: una notificación continua con el ideograma (第二), visible en la barra y en el bloqueo."
                        else -> "Android’s stand-in for Dynamic Island: an ongoing notification with today’s ideogram (第二), visible in the shade and on the lock screen. Allow notifications."
                    }
                },
            ),
            TutorialPage(
                kind = TutorialKind.MicPermission,
                glyph = "🎤",
                title = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Microfone para falar"
                        AppLanguage.SPANISH -> "Micrófono para hablar"
                        else -> "Microphone to speak"
                    }
                },
                body = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "A prática “Falar” usa reconhecimento de voz em chinês. Permita o microfone quando o sistema pedir."
                        AppLanguage.SPANISH -> "La práctica “Hablar” usa reconocimiento de voz en chino. Permite el micrófono cuando el sistema lo pida."
                        else -> "Speak practice uses Chinese speech recognition. Allow the microphone when Android asks."
                    }
                },
            ),
            TutorialPage(
                kind = TutorialKind.Fluency,
                glyph = "一",
                title = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Caminho de fluência"
                        AppLanguage.SPANISH -> "Camino de fluidez"
                        else -> "Fluency path"
                    }
                },
                body = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Ideogramas únicos sobem de nível até 1500. O ritmo semanal de novos fica no card de Anki."
                        AppLanguage.SPANISH -> "Ideogramas únicos suben de nivel hasta 1500."
                        else -> "Unique ideograms unlock ranks toward 1500. Weekly new pace lives on the Anki card."
                    }
                },
            ),
            TutorialPage(
                kind = TutorialKind.Difficulty,
                glyph = "难中易",
                title = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Notas de revisão"
                        AppLanguage.SPANISH -> "Notas de revisión"
                        else -> "Review ratings"
                    }
                },
                body = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "难 difícil · 中 médio · 易 fácil — agenda a próxima revisão."
                        AppLanguage.SPANISH -> "难 difícil · 中 medio · 易 fácil — programa la próxima revisión."
                        else -> "难 hard · 中 medium · 易 easy — schedules the next review."
                    }
                },
            ),
            TutorialPage(
                kind = TutorialKind.Plans,
                glyph = "★",
                title = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Grátis e Premium"
                        AppLanguage.SPANISH -> "Gratis y Premium"
                        else -> "Free & Premium"
                    }
                },
                body = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Grátis: 1 Anki/dia, intervalo diário, 第一 = 第二. Premium: Anki ilimitado, cores, intervalos e streams independentes."
                        AppLanguage.SPANISH -> "Gratis: 1 Anki/día, intervalo diario, 第一 = 第二. Premium: Anki ilimitado, colores e intervalos."
                        else -> "Free: 1 Anki/day, daily interval, 第一 mirrors 第二. Premium: unlimited Anki, colors, intervals, and independent streams."
                    }
                },
            ),
            TutorialPage(
                kind = TutorialKind.Ready,
                glyph = "学",
                title = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Pronto"
                        AppLanguage.SPANISH -> "Listo"
                        else -> "You’re ready"
                    }
                },
                body = { lang ->
                    when (lang) {
                        AppLanguage.PORTUGUESE -> "Abra Hoje para o ideograma do dia. Em Ajustes você liga/desliga a notificação fixa e reajusta metas."
                        AppLanguage.SPANISH -> "Abre Hoy para el ideograma del día. En Ajustes puedes activar la notificación fija."
                        else -> "Open Today for the daily ideogram. In Settings you can toggle the ongoing notification and goals."
                    }
                },
            ),
        )
    }
    // Current page position. It only grows, by one per Next tap, and that button exists only while
    // index < pages.lastIndex, so it stays within 0..9 for these ten pages.
    var index by remember { mutableIntStateOf(0) }
    // Null means no hint line is drawn. Action buttons and both permission callbacks set it; Next
    // resets it.
    var actionHint by remember { mutableStateOf<String?>(null) }
    // Needed by the widget pin request, the notification channel call and the microphone
    // permission check inside the click handlers.
    val context = LocalContext.current
    // Indexing cannot go out of range because of the bound kept on index. Reading the page here
    // makes the whole body recompose when index changes.
    val page = pages[index]

    // Launchers are registered during composition, unconditionally, so they exist before any click
    // calls launch. Only a grant calls onEnableOngoingNotification. A denial just reports it, so
    // the caller is never asked to enable the notification without permission.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) onEnableOngoingNotification()
        // The hint text is fixed in the language current when the result arrives. A later language
        // change does not translate an existing hint.
        actionHint = if (granted) {
            when (language) {
                AppLanguage.PORTUGUESE -> "Notificação ativada."
                AppLanguage.SPANISH -> "Notificación activada."
                else -> "Notification enabled."
            }
        } else {
            when (language) {
                AppLanguage.PORTUGUESE -> "Permissão negada — ative depois em Ajustes do sistema."
                AppLanguage.SPANISH -> "Permiso denegado — actívalo luego en Ajustes del sistema."
                else -> "Permission denied — enable later in system Settings."
            }
        }
    }

    // Unlike the notification launcher, this one calls no callback. The grant itself is the whole
    // result, and it is only reported through the hint.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        actionHint = if (granted) {
            when (language) {
                AppLanguage.PORTUGUESE -> "Microfone permitido."
                AppLanguage.SPANISH -> "Micrófono permitido."
                else -> "Microphone allowed."
            }
        } else {
            when (language) {
                // The denial message assumes the speaking feature will ask for the microphone
                // again on its own; nothing on this screen repeats the request.
                AppLanguage.PORTUGUESE -> "Sem microfone a prática de falar pedirá de novo."
                AppLanguage.SPANISH -> "Sin micrófono, Hablar pedirá permiso otra vez."
                else -> "Without mic, Speak will ask again later."
            }
        }
    }

    // Splits the screen into a content area and a footer. SpaceBetween keeps the footer at the
    // bottom even when the content is short.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this column all the height left after the footer is measured. Combined
        // with verticalScroll, long text scrolls inside it instead of pushing the Next and Skip
        // buttons off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Top gap above the glyph tile. It is added to the 16.dp spacing the column already
            // puts between its children.
            Spacer(modifier = Modifier.height(16.dp))
            // Fixed 96.dp tile for the page glyph. Multi-character glyphs such as the
            // three-character review page use the same 32.sp size, so they must fit inside this
            // box.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = page.glyph,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = 32.sp,
                )
            }
            // title and body are called with the current language on each recomposition. This is
            // why switching language on page 0 updates the text immediately.
            Text(
                text = page.title(language),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            Text(
                text = page.body(language),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )

            // Only four page kinds get an interactive control. Every other kind hits the else
            // branch and shows just glyph, title, body and any hint.
            when (page.kind) {
                TutorialKind.Language -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // One chip per AppLanguage entry, whatever their number. A chip shows as
                        // selected only when it matches the language passed in. A tap only reports
                        // the choice upward, so the chip and the texts change only after the
                        // caller supplies the new language.
                        AppLanguage.entries.forEach { lang ->
                            FilterChip(
                                selected = language == lang,
                                onClick = { onLanguageChange(lang) },
                                label = { Text(lang.displayName) },
                            )
                        }
                    }
                }

                TutorialKind.Widget -> {
                    // requestPin returns a Boolean that is used only to choose the message. True
                    // means a launcher prompt should appear. False sends the user to the manual
                    // long-press steps, which the page body also describes.
                    OutlinedButton(
                        onClick = {
                            val ok = WidgetPinHelper.requestPin(context)
                            actionHint = if (ok) {
                                when (language) {
                                    AppLanguage.PORTUGUESE -> "Siga o pedido do launcher para fixar o widget."
                                    AppLanguage.SPANISH -> "Sigue el aviso del launcher para fijar el widget."
                                    else -> "Follow the launcher prompt to pin the widget."
                                }
                            } else {
                                when (language) {
                                    AppLanguage.PORTUGUESE -> "Este launcher não permite fixar por API. Toque longo na tela inicial → Widgets → Tellatia."
                                    AppLanguage.SPANISH -> "Este launcher no permite fijar por API. Mantén pulsado → Widgets → Tellatia."
                                    else -> "This launcher can’t pin via API. Long-press home → Widgets → Tellatia."
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            when (language) {
                                AppLanguage.PORTUGUESE -> "Adicionar widget"
                                AppLanguage.SPANISH -> "Añadir widget"
                                else -> "Add widget"
                            },
                        )
                    }
                }

                // Turns the ongoing notification on, asking for notification permission first when
                // the platform requires it.
                TutorialKind.OngoingNotification -> {
                    // ensureChannel runs first on every tap, before any permission check, so it
                    // happens on every path, including the one where permission is later denied.
                    OutlinedButton(
                        onClick = {
                            IdeogramOngoingNotification.ensureChannel(context)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                !IdeogramOngoingNotification.hasPermission(context)
                            ) {
                                // On API 33 (TIRAMISU) and later without permission, enabling is
                                // deferred to the notifPermission callback. For example, an API 34
                                // device with no grant gets the system dialog here, and
                                // onEnableOngoingNotification runs only if the user allows it.
                                notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // Reached on API 32 and below, where this runtime permission is
                                // not requested, or when it is already held. Enabling then happens
                                // right away and the hint confirms it.
                                onEnableOngoingNotification()
                                actionHint = when (language) {
                                    AppLanguage.PORTUGUESE -> "Notificação fixa ligada."
                                    AppLanguage.SPANISH -> "Notificación fija activada."
                                    else -> "Ongoing notification on."
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            when (language) {
                                AppLanguage.PORTUGUESE -> "Ativar notificação fixa"
                                AppLanguage.SPANISH -> "Activar notificación fija"
                                else -> "Enable ongoing notification"
                            },
                        )
                    }
                }

                // Checks the current grant first so the system dialog is shown only when needed.
                // Repeated taps after a grant just repeat the "already allowed" hint.
                TutorialKind.MicPermission -> {
                    OutlinedButton(
                        onClick = {
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.RECORD_AUDIO,
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                actionHint = when (language) {
                                    AppLanguage.PORTUGUESE -> "Microfone já permitido."
                                    AppLanguage.SPANISH -> "Micrófono ya permitido."
                                    else -> "Microphone already allowed."
                                }
                            } else {
                                // The result comes back through micPermission's callback, which
                                // sets the hint to the allowed or denied message.
                                micPermission.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            when (language) {
                                AppLanguage.PORTUGUESE -> "Permitir microfone"
                                AppLanguage.SPANISH -> "Permitir micrófono"
                                else -> "Allow microphone"
                            },
                        )
                    }
                }

                else -> Unit
            }

            // Drawn last in the scrollable area, under any action button. Page 0 never shows a
            // hint: index starts at 0 with a null hint and never goes back.
            actionHint?.let { hint ->
                Text(
                    text = hint,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Footer outside the scroll area, so the page dots and navigation buttons stay visible on
        // every page.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // One dot per page. The current page's dot is 10.dp and in the primary color; the
            // others are 8.dp and in outlineVariant.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                pages.indices.forEach { i ->
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 3.dp)
                            .size(if (i == index) 10.dp else 8.dp)
                            .clip(CircleShape)
                            .background(
                                if (i == index) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.outlineVariant,
                            ),
                    )
                }
            }
            // True on every page except the last. With ten pages, pages 0 to 8 show Next and Skip,
            // and page 9 shows only the finishing button.
            if (index < pages.lastIndex) {
                // Clearing actionHint before moving on keeps one page's result, such as
                // "Microphone allowed.", from showing on the next page.
                Button(
                    onClick = {
                        actionHint = null
                        index += 1
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        when (language) {
                            AppLanguage.PORTUGUESE -> "Próximo"
                            AppLanguage.SPANISH -> "Siguiente"
                            else -> "Next"
                        },
                    )
                }
                // Skip calls the same onDone as the last page's button, so the caller cannot tell
                // skipping from finishing. It is available from page 0 onward.
                TextButton(
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        when (language) {
                            AppLanguage.PORTUGUESE -> "Pular"
                            AppLanguage.SPANISH -> "Omitir"
                            else -> "Skip"
                        },
                    )
                }
            } else {
                // Shown only on the last page, which has no Next. This button replaces Next and
                // Skip rather than appearing beside them.
                Button(
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        when (language) {
                            AppLanguage.PORTUGUESE -> "Começar"
                            AppLanguage.SPANISH -> "Empezar"
                            else -> "Get started"
                        },
                    )
                }
            }
        }
    }
}

package it.zalrerio.android.ui

import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.LifecycleStartEffect
import it.zalrerio.android.MainViewModel

/** Frame of the owner's access screens: back, brand, eyebrow, title, body, then the content. */
@Composable
private fun OwnerAccessFrame(eyebrow: String, title: String, body: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row { IconButton(onClick = onBack, content = ComposableSingletons.SharedContent.backIcon) }
        BrandLockup()
        Spacer(Modifier.height(8.dp))
        Eyebrow(eyebrow)
        Text(title, color = Ink, fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Black)
        Text(body, color = InkSoft, style = MaterialTheme.typography.bodyLarge)
        content()
    }
}

/** The owner's error in coral and message in ink, where the state that holds them is shown. */
@Composable
internal fun OwnerNotice(error: String?, message: String?) {
    error?.let { Text(it, color = Coral, fontWeight = FontWeight.Bold) }
    message?.let { Text(it, color = InkSoft, style = MaterialTheme.typography.bodyMedium) }
}

/**
 * A single-line field for the access forms, shared with the customer screens. It is either a masked
 * password or an email, so the keyboard is chosen to match.
 */
@Composable
internal fun OwnerField(label: String, value: String, onValueChange: (String) -> Unit, password: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The full-width coral button for the main action of the owner and customer access screens. */
@Composable
internal fun OwnerPrimaryButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Coral),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(label, fontWeight = FontWeight.Bold) }
}

/**
 * Entry of the owner area without a session: what it offers, then sign in or register the business.
 * Back returns to the role choice.
 */
@Composable
internal fun OwnerWelcomeScreen(viewModel: MainViewModel) {
    val login = remember(viewModel) { ShowOwnerLoginAction(viewModel) }
    val register = remember(viewModel) { ShowOwnerRegisterAction(viewModel) }
    OwnerAccessFrame(
        eyebrow = "PER LE ATTIVITÀ",
        title = "Il tuo spazio attività",
        body = "Gestisci scheda, foto, orari, menù e offerte della tua attività e raggiungi i clienti della tua città.",
        onBack = viewModel::showRoleChoice,
    ) {
        OwnerNotice(viewModel.owner.error, null)
        OwnerPrimaryButton("Ho già un account") { login() }
        OutlinedButton(onClick = { register() }, modifier = Modifier.fillMaxWidth()) {
            Text("Registra la tua attività", color = Ink, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Owner sign-in, the email prefilled with the one awaiting confirmation after a registration.
 * Typing clears the error; the email is trimmed and the button is off while a request runs.
 */
@Composable
internal fun OwnerLoginScreen(viewModel: MainViewModel) {
    val state = viewModel.owner
    var email by rememberSaveable { mutableStateOf(viewModel.pendingOwnerEmail) }
    var password by rememberSaveable { mutableStateOf("") }
    val register = remember(viewModel) { ShowOwnerRegisterAction(viewModel) }
    OwnerAccessFrame(
        eyebrow = "ACCEDI",
        title = "Bentornato",
        body = "Entra con l’email e la password del tuo account.",
        onBack = viewModel::showOwnerWelcome,
    ) {
        OwnerField("Email", email, { email = it; viewModel.clearOwnerError() })
        OwnerField("Password", password, { password = it; viewModel.clearOwnerError() }, password = true)
        OwnerNotice(state.error, state.message)
        OwnerPrimaryButton("Accedi", enabled = !state.loading) { viewModel.loginOwner(email.trim(), password) }
        TextButton(onClick = { viewModel.requestPasswordReset(email.trim()) }) { Text("Password dimenticata?", color = Coral) }
        TextButton(onClick = { register() }) { Text("Non hai un account? Registrati", color = Ink) }
    }
}

/**
 * Email, password and confirmation for a new owner account; on success the view model moves on to the
 * email check. Typing clears the error, and back returns to the owner welcome.
 */
@Composable
internal fun OwnerRegisterScreen(viewModel: MainViewModel) {
    val state = viewModel.owner
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    val login = remember(viewModel) { ShowOwnerLoginAction(viewModel) }
    OwnerAccessFrame(
        eyebrow = "REGISTRATI",
        title = "Crea il tuo account",
        body = "Dopo la registrazione conferma l’indirizzo email, poi accedi e crea la scheda della tua attività.",
        onBack = viewModel::showOwnerWelcome,
    ) {
        OwnerField("Email", email, { email = it; viewModel.clearOwnerError() })
        OwnerField("Password", password, { password = it; viewModel.clearOwnerError() }, password = true)
        OwnerField("Conferma la password", confirmation, { confirmation = it; viewModel.clearOwnerError() }, password = true)
        OwnerNotice(state.error, null)
        OwnerPrimaryButton("Crea l’account", enabled = !state.loading) { viewModel.registerOwner(email.trim(), password, confirmation) }
        TextButton(onClick = { login() }) { Text("Hai già un account? Accedi", color = Ink) }
    }
}

/**
 * The lock: BiometricPrompt opens each time the app comes back to the foreground; success resumes
 * the stored session, "Usa la password" leads to the sign-in.
 */
@Composable
internal fun OwnerBiometricScreen(viewModel: MainViewModel) {
    val activity = LocalContext.current as FragmentActivity
    var note by remember { mutableStateOf<String?>(null) }
    val prompt = remember(activity, viewModel) {
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = viewModel.unlockOwnerWithBiometric()

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) viewModel.showOwnerLogin() else note = errString.toString()
            }
        })
    }
    val info = remember {
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Sblocca lo spazio attività")
            .setSubtitle("Conferma la tua identità per continuare")
            .setNegativeButtonText("Usa la password")
            .build()
    }
    LifecycleStartEffect(prompt) {
        prompt.authenticate(info)
        onStopOrDispose { }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BrandLockup()
        Spacer(Modifier.weight(1f))
        Icon(Icons.Outlined.Fingerprint, contentDescription = null, tint = Coral, modifier = Modifier.size(56.dp))
        Eyebrow("SPAZIO ATTIVITÀ BLOCCATO")
        Text("Sblocca per continuare", color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Text("Usa l’impronta o il volto registrati su questo dispositivo.", color = InkSoft, style = MaterialTheme.typography.bodyLarge)
        note?.let { Text(it, color = Coral, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.weight(1f))
        OwnerPrimaryButton("Sblocca") { prompt.authenticate(info) }
        TextButton(onClick = viewModel::showOwnerLogin, modifier = Modifier.fillMaxWidth()) {
            Text("Accedi con la password", color = Ink)
        }
    }
}

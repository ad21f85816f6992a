/*
 * Draws the login form as a padded column with a user name field, a password field, a login button
 * and an optional error line. Typed text lives in two MutableStates owned by the caller, and
 * editing status lives in the two TextInputStates. The keys "user", "password" and "login"
 * register each control with the shared ScreenFocus. Button text and the error line come from
 * LoginState, which is read again on each recomposition.
 */
package ru.elnoto.sleepyowl.ui.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.elnoto.sleepyowl.ui.components.TextInput
import ru.elnoto.sleepyowl.ui.components.TextInputState
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.remembered
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

class LoginFormContent(
    private val userState: MutableState<String>,
    private val userInput: TextInputState,
    private val focus: ScreenFocus,
    private val passwordInput: TextInputState,
    private val passwordState: MutableState<String>,
    private val onLogin: () -> Unit,
    private val state: LoginState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            FieldLabel(
                text = "Имя пользователя"
            )
            // Reading value here subscribes this composition to the state, so each keystroke
            // recomposes the form with the new text.
            val user = userState.value
            // Keyed on the state object, so the setter keeps the same identity across
            // recompositions and TextInput does not receive a new callback every frame. Passing a
            // different MutableState creates a new setter.
            val onUserChange = remember(userState) {
                { s: String -> userState.value = s }
            }
            TextInput(
                value = user,
                onValueChange = onUserChange,
                state = userInput,
                modifier = Modifier.fillMaxWidth().remembered(
                    focus = focus,
                    key = "user"
                ),
                placeholder = "например, alexey",
                textStyle = AppType.BodyLarge.copy(
                    color = AppColors.Text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
                imeAction = ImeAction.Next,
                // Moves editing on to the password field.
                onEnter = remember(passwordInput) { { passwordInput.editing = true } }
            )
            FieldLabel(
                text = "Пароль",
                modifier = Modifier.padding(top = 12.dp),
            )
            val password = passwordState.value
            val onPasswordChange = remember(passwordState) {
                { s: String -> passwordState.value = s }
            }
            // Pressing Done on the keyboard runs onLogin, the same action as the button, so either
            // path starts a login.
            TextInput(
                value = password,
                onValueChange = onPasswordChange,
                state = passwordInput,
                modifier = Modifier.fillMaxWidth()
                    .remembered(
                        focus = focus,
                        key = "password"
                    ),
                placeholder = "••••••••",
                textStyle = AppType.BodyLarge.copy(
                    color = AppColors.Text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
                obfuscate = true,
                imeAction = ImeAction.Done,
                onEnter = onLogin
            )
            // The label reads "Вход…" (logging in) while state.loginBusy is true and "Войти" (log
            // in) otherwise. onClick stays onLogin in both cases.
            GradientButton(
                text = if (state.loginBusy) "Вход…" else "Войти",
                onClick = onLogin,
                modifier = Modifier
                    .padding(top = 18.dp)
                    .fillMaxWidth()
                    .remembered(
                        focus = focus,
                        key = "login"
                    ),
                enabled = true
            )
            // The error line appears only when loginError is non-null. When it is null, the column
            // ends at the button.
            state.loginError?.let { error ->
                ErrorText(
                    text = error,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }
}

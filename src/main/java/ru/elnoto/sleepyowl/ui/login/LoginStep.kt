package ru.elnoto.sleepyowl.ui.login

/** Шаги входа; порядок задаёт подписи в [StepChain]. */
enum class LoginStep { Server, Profile, Login }

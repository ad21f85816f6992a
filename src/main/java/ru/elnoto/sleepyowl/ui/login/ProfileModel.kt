package ru.elnoto.sleepyowl.ui.login

/** Модель карточки профиля. */
data class ProfileModel(val key: String, val name: String, val note: String, val avatarSeed: String)

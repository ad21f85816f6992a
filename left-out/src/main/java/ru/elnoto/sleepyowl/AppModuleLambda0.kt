package ru.elnoto.sleepyowl

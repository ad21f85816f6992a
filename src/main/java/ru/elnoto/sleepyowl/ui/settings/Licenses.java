/*
 * Declares the application's own license entry and a fixed, ordered list of third-party component
 * entries. Each entry pairs a name, a short description, a license name and the name of a license
 * text file. Several entries share one text file, such as Apache-2.0.txt, so a file name does not
 * identify a single component. Both values are built once at class load and exposed as static
 * fields.
 */
package ru.elnoto.sleepyowl.ui.settings;

import java.util.List;

import java.util.Arrays;

/**
 * List of the components of the application, their licenses and the names of the text files
 * with the license texts.
 */
public abstract class Licenses {
    /**
     * Stored apart from components, so iterating that list never yields this entry. It reuses
     * GPL-3.0.txt, as the FFmpeg entry does.
     */
    public static final Component app =
            new Component("SleepyOwl", "\u044d\u0442\u043e \u043f\u0440\u0438\u043b\u043e\u0436"
                    + "\u0435\u043d\u0438\u0435", "GPL-3.0", "GPL-3.0.txt");

    /**
     * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException,
     * while set replaces an entry for every reader of this shared field. The two font entries pass
     * null as their description, so code that shows it must allow null.
     */
    public static final List<Component> components =
            Arrays.asList(new Component("libVLC", "VideoLAN, второй движок восп"
                            + "роизведения", "LGPL-2.1", "LGPL-2.1.txt"),
                    new Component("FFmpeg для Media3", "Jellyfin, декодеры зв"
                            + "ука", "GPL-3.0", "GPL-3.0.txt"),
                    new Component("Jellyfin SDK", "Jellyfin, работа с серверо"
                            + "м", "LGPL-3.0", "LGPL-3.0.txt"),
                    new Component("AndroidX Media3 (ExoPlayer)", "Google, основ"
                            + "ной движок", "Apache 2.0", "Apache-2.0.txt"),
                    new Component("PsExtractor", "из Media3, изменён для D"
                            + "VD", "Apache 2.0", "Apache-2.0.txt"),
                    new Component("ass-media", "субтитры ASS в ExoPlayer", "MIT"
                            + "", "MIT.txt"),
                    new Component("libass", "внутри ass-media", "ISC", "ISC.txt"),
                    new Component("Jetpack Compose, AndroidX", "Google, интерфей"
                            + "с", "Apache 2.0", "Apache-2.0.txt"),
                    new Component("Kotlin, kotlinx", "JetBrains", "Apache 2.0", "Apache-2.0.txt"),
                    new Component("Koin", "Kotzilla, связывание компонентов",
                            "Apache 2.0", "Apache-2.0.txt"),
                    new Component("Coil", "загрузка картинок", "Apache 2.0",
                            "Apache-2.0.txt"),
                    new Component("OkHttp", "Square, сеть", "Apache 2.0",
                            "Apache-2.0.txt"),
                    new Component("ZXing", "QR-код для Quick Connect", "Apache 2"
                            + ".0", "Apache-2.0.txt"),
                    new Component("Timber", "журнал", "Apache 2.0", "Apache-2.0.txt"),
                    new Component("Шрифт Onest", null, "OFL 1.1", "Onest-OFL.txt"),
                    new Component("Шрифт JetBrains Mono", null, "OFL 1.1",
                            "JetBrainsMono-OFL.txt")
            );
}

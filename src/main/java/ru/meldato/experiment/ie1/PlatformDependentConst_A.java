/*
 * Compile-time constants for this build: the game server name and host, the configuration file
 * name, the assets policy, and the flags sAskFbId and sIronSourceTest, both false.
 */
package ru.meldato.experiment.ie1;

public class PlatformDependentConst_A
{
    public static final String sGameServerName = "Release";
    // Игровой сервер
    public static final String sGameServerUrl = "w1.game-site.example";
    // Для выбора конфигурационного файла
    public static final String sSoConfigPath = "release.json";

    public static final String sAssetsPolicy = "validate";

    public static final boolean sAskFbId = false;

    public static final boolean sIronSourceTest = false;
}

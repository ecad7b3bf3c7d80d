/*
 * Persists vaccination state through PreferenceStore under the application context: a loaded page
 * number and two flags recording whether each of two vaccination sets has already been saved to
 * the system calendar. Each setter and its matching getter share one literal key, so a key must be
 * renamed in both places together.
 */
package net.zenvotro.wincrm.frame.calendar.prefs;

import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.WinCRMApp;

/**
 * 单独为 Vaccination存储一些SharePreference
 *
 */
public class VaccinationPrefs {

    /**
     * Reads the value written by setLoadedVaccinationPage; before any write, the result is
     * whatever PreferenceStore returns for a missing key.
     */
    public static int getLoadedVaccinationPage() {
        return PreferenceStore.getInt(WinCRMApp.getAppContext(), "LOADED_VACCINATION_PAGE");
    }

    public static void setLoadedVaccinationPage(int page) {
        PreferenceStore.putInt(WinCRMApp.getAppContext(), "LOADED_VACCINATION_PAGE", page);
    }

    //===========================================================================打预防针信息，是否已完成保存入系统日历的key值
    public static void setAdded7VaccToSys(boolean value) {
        PreferenceStore.putBoolean(WinCRMApp.getAppContext(), "ADDED_7_VACC2SYS", value);
    }

    public static void setAddedFreeVaccToSys(boolean value) {
        PreferenceStore.putBoolean(WinCRMApp.getAppContext(), "ADDED_FREE_VACC2SYS", value);
    }

    public static boolean isAdded7VaccToSys() {
        return PreferenceStore.getBoolean(WinCRMApp.getAppContext(), "ADDED_7_VACC2SYS");
    }

    public static boolean isAddedFreeVaccToSys() {
        return PreferenceStore.getBoolean(WinCRMApp.getAppContext(), "ADDED_FREE_VACC2SYS");
    }
}

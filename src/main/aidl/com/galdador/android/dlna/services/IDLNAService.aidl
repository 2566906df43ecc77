package com.galdador.android.dlna.services;

interface IDLNAService {
    void updatePreferenceString(String key, String content);
    void updatePreferenceBool(String key, boolean value);
    boolean isStart();
}

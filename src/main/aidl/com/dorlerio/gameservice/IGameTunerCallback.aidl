package com.dorlerio.gameservice;

oneway interface IGameTunerCallback {
    void onListUpdate();
}

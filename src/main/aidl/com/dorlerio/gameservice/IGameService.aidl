package com.dorlerio.gameservice;

import com.dorlerio.gameservice.Game;
import com.dorlerio.gameservice.IGameTunerCallback;

interface IGameService {
    String getVersion();
    int getMode();
    boolean setFps(String packageName, int fps);
    boolean setBrightness(String packageName, int brightness);
    List<Game> getGameList();
    boolean stopGames(in List<String> packageNames);
    String requestWithJson(String command, String json);
    void registerCallback(IGameTunerCallback callback);
    void unregisterCallback(IGameTunerCallback callback);
}

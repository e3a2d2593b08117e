/*
 * Carries one game's settings, a package name plus five integers, through Android's Parcelable
 * mechanism. writeToParcel flattens the fields in a fixed order, and readFromParcel, reached
 * through CREATOR and the private constructor, reads them back in that same order, so the two
 * methods must change together. The DTS flag is stored as a raw int but exposed as a boolean.
 */
package com.dorlerio.gameservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Game config entity
 * 
 */
public class Game implements Parcelable {
    private String packageName;
    private int resolutionDefault;
    private int resolutionPercent;
    private int fps;
    private int brightness;
    /**
     * Holds the raw int given to the constructor or read from a parcel. Only values above zero
     * count as on, so 0 and -1 are both off, and setIsDtsOn normalises the value to 1 or 0.
     */
    private int isDtsOn;

    /**
     * Construction
     */
    public Game() {
    }

    /**
     * Construction
     * 
     * @param packageName
     *            package name of game app
     * @param resolutionDefault
     *            default screen resolution
     * @param resolutionPercent
     *            screen resolution percent
     * @param fps
     *            FPS value
     * @param brightness
     *            screen brightness value
     * @param isDtsOn
     *            is or not DTS on (positive is on, others are off)
     */
    public Game(String packageName, int resolutionDefault, int resolutionPercent,
            int fps, int brightness, int isDtsOn) {
        this.packageName = packageName;
        this.resolutionDefault = resolutionDefault;
        this.resolutionPercent = resolutionPercent;
        this.fps = fps;
        this.brightness = brightness;
        this.isDtsOn = isDtsOn;
    }

    /**
     * Construction
     * 
     * @param in
     *            parcel object
     */
    private Game(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, which is the case here because only a
        // string and ints are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the string first, then resolutionDefault, resolutionPercent, fps,
        // brightness and isDtsOn. Parcel keeps no field names, so swapping two writes without
        // swapping the matching reads would silently exchange values.
        dest.writeString(packageName);
        dest.writeInt(resolutionDefault);
        dest.writeInt(resolutionPercent);
        dest.writeInt(fps);
        dest.writeInt(brightness);
        dest.writeInt(isDtsOn);
    }

    /**
     * Read parcel object and restore it to game entity
     * 
     * @param in
     *            parcel object
     */
    public void readFromParcel(Parcel in) {
        // Public so that an existing instance can be refilled in place; it overwrites every field.
        packageName = in.readString();
        resolutionDefault = in.readInt();
        resolutionPercent = in.readInt();
        fps = in.readInt();
        brightness = in.readInt();
        isDtsOn = in.readInt();
    }

    /**
     * Parcel uses this static CREATOR field to rebuild single instances and arrays.
     */
    public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        public Game[] newArray(int size) {
            return new Game[size];
        }
    };

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getResolutionDefault() {
        return resolutionDefault;
    }

    public void setResolutionDefault(int resolutionDefault) {
        this.resolutionDefault = resolutionDefault;
    }

    public int getResolutionPercent() {
        return resolutionPercent;
    }

    public void setResolutionPercent(int resolutionPercent) {
        this.resolutionPercent = resolutionPercent;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public boolean getIsDtsOn() {
        // A game built with isDtsOn 2 reports true here, and the raw 2 survives a parcel round
        // trip because the int itself is written.
        return (isDtsOn > 0);
    }

    public void setIsDtsOn(boolean isDtsOn) {
        this.isDtsOn = (isDtsOn ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Game [" + packageName + ", "
                + resolutionDefault + ", " + resolutionPercent + ", "
                + fps + ", " + brightness + ", " + (isDtsOn > 0) + "]";
    }

}

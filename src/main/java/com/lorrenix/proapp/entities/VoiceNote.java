/*
 * Carries a voice recording's path and duration. It can pass between Android components as a
 * Parcelable or be stored through Java serialization.
 */
package com.lorrenix.proapp.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class VoiceNote implements Serializable, Parcelable {
  private String path;

  private int duration;

  public VoiceNote() {
  }

  public VoiceNote(String path) {
    this.path = path;
  }

  public VoiceNote(String path, int duration) {
    this.path = path;
    this.duration = duration;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  @Override
  public int describeContents() {
    // Returns 0 because the parcel holds only a string and an int, with no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order, path then duration, must match the read order in the Parcel constructor.
    // Changing one side alone would mix up the fields.
    dest.writeString(this.path);
    dest.writeInt(this.duration);
  }

  protected VoiceNote(Parcel in) {
    this.path = in.readString();
    this.duration = in.readInt();
  }

  /**
   * Android uses this static CREATOR to rebuild VoiceNote objects and arrays from a parcel. Its
   * factory calls the protected Parcel constructor.
   */
  public static final Parcelable.Creator<VoiceNote> CREATOR = new Parcelable.Creator<VoiceNote>() {
    @Override
    public VoiceNote createFromParcel(Parcel source) {
      return new VoiceNote(source);
    }

    @Override
    public VoiceNote[] newArray(int size) {
      return new VoiceNote[size];
    }
  };
}

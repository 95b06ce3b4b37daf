/*
 * Starts the game: the activity gives the engine a Scene that wraps a new App.
 */
package com.bririmex.controlbox;

import unnamed.GameActivity;
import unnamed.Scene;

/**
 * The launcher: it runs App on the engine.
 */
public class MainActivity extends GameActivity {

  @Override
  public Scene createScene() {
    return new Scene(new App());
  }
}

/*
 * Builds a host and prints its start state. Then, for each tap in the taps system property or the
 * default three, it taps once, runs 30 frames (480 ms of game time) and prints the state and
 * current page.
 */
package com.bririmex.controlbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game on a 720x1280 screen and feeds it taps, given as "x,y x,y ..." in the property
 * taps, printing after each the app's state and the screen's name. The default taps open level 1,
 * pause it and leave it with OK.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void run() {
    GameHost host = new GameHost(720, 1280);
    System.out.println("started: state " + host.app().state + ", screen " + host.engine.currentPage);
    // Entries are split on whitespace and each one on a comma; an entry without a comma or with
    // non-numeric parts throws and fails the test.
    for (String tap : System.getProperty("taps", "135,233 660,1220 60,1220").trim().split("\\s+")) {
      String[] xy = tap.split(",");
      // Coordinates are screen pixels, so on screens with the banner they must include its height.
      host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
      host.frames(30);
      System.out.println("tap " + tap + ": state " + host.app().state + ", screen " + host.engine.currentPage);
    }
  }
}

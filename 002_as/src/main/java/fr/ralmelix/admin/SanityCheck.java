package fr.ralmelix.admin;

import app.home.BlockPages;

public class SanityCheck {
  public static void main(String[] args) {
    // 0: DNS and connection ok, 1: DNS failed, 2: connection failed, anything else: both failed
    int check = BlockPages.probeHost("www.google.com", 80, 5000);
    // Only the return code is printed; the program exits normally whatever the probe outcome.
    if (check == 0)
      System.out.println("DNS and Connection done successfully");
    else if (check == 1) System.out.println("DNS failed");
    else if (check == 2)
      System.out.println("Connection failed");
    else System.out.println("All failed");
  }
}

/*
 * Turns debug mode on, then launches Console with the command-line arguments, a key from
 * ProductInfo.computeKey, the French locale and an icon.
 */
package fr.ralmelix.admin.local;

import as.you.b.c.Console;
import as.you.b.ProductInfo;
import as.you.wish.b.Icons;
import as.you.wish.util.Environment;

import java.util.Locale;

public class NGLocalConsole {
  public static void main(String[] args) {
    Environment.setDebugEnabled(true);
    Console.launch(
        args, ProductInfo.computeKey(), Locale.FRENCH, Icons.getIcon("xooloo"));
  }
}

/*
 * Renders a Topaz SigPlus signature string as a 160x100 image with a comment and a date drawn on
 * it, and stores it in a form's JSON as Base64 PNG. processFormSignature reads the signature JSON
 * stored under "<signature>_signature_signature" and draws the image with today's date. It then
 * writes the image both inside that JSON and under "<signature>_signature".
 */
package com.dorsatec.utils;

import com.topaz.sigplus.SigPlus;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class TopazUtils {

   private static int TEXT_SIZE = 14;
   private static int JUSTIFY_MODE = 1;

   public static BufferedImage getImage(String sigString, String comment, String date) {
      try {
         SigPlus s = new SigPlus();
         s.setSigString(sigString);
         s.setImageXSize(160);
         s.setImageYSize(100);
         s.setImageJustifyMode(JUSTIFY_MODE);
         BufferedImage image =  s.sigImage();
         Graphics g = image.getGraphics();
         g.setFont(new Font("Serif", Font.PLAIN, 18));
         g.setColor(Color.BLACK);
         // Text starts 5 pixels from the left; for an image height of 100 the comment baseline is
         // at 45 and the date sits 20 pixels lower, at 65.
         g.drawString(comment, 5, ((image.getHeight()-10)/2));
         g.drawString(date, 5, ((image.getHeight()-10)/2) +20);
         return image;
      } catch  (Exception e) {
         throw new RuntimeException(e);
      }
   }

   public static void processFormSignature(JSONObject input, String signature, String comment) {

      try{
         // A missing key makes JSONObject.get throw an unchecked JSONException, which the
         // IOException handler below does not catch.
         JSON json = new JSON(input.get(signature + "_signature_signature").toString());

         BufferedImage img =TopazUtils.getImage(json.get("SigString").toString(),comment,DateUtils.getDate(DateUtils.now()));

         ByteArrayOutputStream out = new ByteArrayOutputStream();

         ImageIO.write(img, "png", out);

         // The same PNG bytes are Base64-encoded twice: once as Image inside the nested JSON and
         // once as the top-level field.
         json.put("Image", new String(Base64.encodeBase64(out.toByteArray())));
         input.put(signature + "_signature_signature", json.toString());
         input.put(signature + "_signature", new String(Base64.encodeBase64(out.toByteArray())));

      } catch (IOException e) {
         throw new RuntimeException(e);
      }

   }
}

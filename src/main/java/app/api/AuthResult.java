/*
 * Turns the JSON body of a login reply into an immutable result that carries either an error
 * message or the session token, user id, premium string and two push flags. parse never throws: a
 * reply flagged as an error, a missing field or malformed JSON all become an error result with an
 * empty token, user id 0 and both push flags on. Callers therefore check the error flag before
 * using the other fields.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthResult extends ApiResponse {
   public final String authToken;
   public final long userId;
   /**
    * Raw premium value from the reply; the empty string means no premium, and isPremium is derived
    * from it.
    */
   public final String premium;
   public final boolean isPremium;
   public final boolean seriesPush;
   public final boolean chapterPush;

   public AuthResult(boolean error, String message, String authToken, long userId, String premium, boolean seriesPush, boolean chapterPush) {
      super(error, message);
      this.authToken = authToken;
      this.userId = userId;
      this.premium = premium;
      // True when premium is non-empty, so "" gives false and any other text gives true; premium
      // must not be null or this line throws.
      this.isPremium = this.premium.isEmpty() ^ true;
      this.seriesPush = seriesPush;
      this.chapterPush = chapterPush;
   }

   public static AuthResult parse(String json) {
      try {
         JSONObject object = new JSONObject(json);
         AuthResult result;
         // An error reply needs only the message field; if message is absent, getString throws and
         // the catch below reports that exception instead.
         if(object.getBoolean("error")) {
            result = new AuthResult(true, object.getString("message"), "", 0L, "", true, true);
         } else {
            JSONObject data = object.getJSONObject("data");
            String auth = data.getString("auth");
            JSONObject user = data.getJSONObject("user");
            long userId = user.getLong("user_id");
            String premium = user.getString("premium");
            boolean chapterPush;
            boolean seriesPush;
            // Push settings are looked up on the top-level object, not inside data, and both
            // default to true when the block is absent.
            if(object.has("user_setting")) {
               JSONObject settings = object.getJSONObject("user_setting");
               seriesPush = settings.getBoolean("series_push");
               chapterPush = settings.getBoolean("chapter_push");
            } else {
               seriesPush = true;
               chapterPush = true;
            }

            // Favorite and bookmark ids are read but not kept
            if(object.has("favorite_series_ids")) {
               JSONArray favorites = object.getJSONArray("favorite_series_ids");
               List<Integer> favoriteIds = new ArrayList<>(favorites.length());
               for(int index = 0; index < favorites.length(); ++index) {
                  favoriteIds.add(Integer.valueOf(favorites.getInt(index)));
               }
            }

            if(object.has("bookmark_page_ids")) {
               JSONArray bookmarks = object.getJSONArray("bookmark_page_ids");
               List<Integer> bookmarkIds = new ArrayList<>(bookmarks.length());
               for(int index = 0; index < bookmarks.length(); ++index) {
                  bookmarkIds.add(Integer.valueOf(bookmarks.getInt(index)));
               }
            }

            result = new AuthResult(false, "", auth, userId, premium, seriesPush, chapterPush);
         }

         return result;
      } catch (Exception e) {
         // Any failure, including a missing data, auth, user_id or premium field, becomes an error
         // result whose message is the exception's text.
         return new AuthResult(true, e.toString(), "", 0L, "", true, true);
      }
   }
}

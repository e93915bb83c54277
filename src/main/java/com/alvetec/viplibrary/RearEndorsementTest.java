/*
 * Checks whether the back of a check carries an endorsement. It sends the right-hand quarter of
 * the image, rotated, to the Google Vision text-detection service and fuzzy-matches the returned
 * words against expected strings. verifyEndorsement drives the flow: crop and encode, POST the
 * JSON request, check the reply with parseErrorMessage, then collect words with
 * parseTextAnnotations, which calls parseTextAnnotation once per entry. It then strips preprinted
 * form phrases with removePhrase, draws boxes and labels, and scores. levenshteinDistance
 * underlies both the phrase removal and the scoring. Besides the returned enum, results are left
 * in the static fields resultBitmap and lastScore, which each call resets at its start.
 */
package com.alvetec.viplibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class RearEndorsementTest {

    /**
     * Outcome of verifyEndorsement: NOT_TESTED only when inputs are missing, FAILED for a low
     * score or any service or parse failure, PASSED when the best score reaches minScore.
     */
    public enum EndorsementResult {

        VIP_ENDORSEMENT_TEST_NOT_TESTED(0),
        VIP_ENDORSEMENT_TEST_FAILED(1),
        VIP_ENDORSEMENT_TEST_PASSED(2);

        private final int value;

        EndorsementResult(int value) {
            this.value = value;
        }

        /**
         * Exposes the fixed integer code (0, 1 or 2) so callers can pass the result on as a plain
         * number.
         */
        public int getValue() {
            return value;
        }
    }

    //**********************************************************************************************
    // INTERNAL CLASSES
    //**********************************************************************************************

    static public class TextAnnotation {
        public String description; // unprintable characters removed
        public ArrayList vertices; // bounding polygon points with non-zero coordinates

        TextAnnotation() {
            this.description = null;
            this.vertices = new ArrayList();
        }
    }

    /**
     * Pairs one upper-cased word of a test string with the smallest edit distance found for it
     * among the recognized words.
     */
    private static class WordMatch {
        String word;
        int distance;

        WordMatch(String word) {
            this.word = word;
            // Starting at the word's length caps the distance at "every character wrong", so one
            // word never adds more than its own length to the score's error total.
            this.distance = word.length();
        }
    }

    //**********************************************************************************************
    // STATIC VARIABLES
    //**********************************************************************************************

    // test results
    protected static Bitmap resultBitmap = null; // a copy of the rotated endorsement crop with OCR bounding boxes, text and score, or null
    /**
     * Best score from the last verifyEndorsement call. It is set only when the call reaches the
     * end without an exception; early failures leave it at 0.
     */
    protected static short lastScore = 0;


    //**********************************************************************************************
    // STATIC FUNCTIONS
    //**********************************************************************************************

    static private String parseErrorMessage(String body) throws IOException {
        // Returns the "message" string of a top-level "error" object, or null when the reply
        // carries no such error.
        String result = null;

        JsonReader reader = new JsonReader(new StringReader(body));
        try {
            try {
                reader.beginObject(); // start process json object
                // Only the first member of the top-level object is examined, which is enough for a
                // service error reply whose first member is "error".
                if (reader.nextName().equals("error")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("message")) {
                            result = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    // A normal reply begins with another member. If the object has further members
                    // after it, endObject throws; the catch below logs it and result stays null,
                    // so the reply is not treated as an error.
                    reader.skipValue();
                }
                reader.endObject(); // end process json object
            } catch (Exception error) {
                // Parse errors are logged and swallowed, so a malformed body yields null, meaning
                // no error message.
                Log.d("VIPLibrary", String.format("readJsonError %s", error.getMessage()));
                error.printStackTrace();
            }

        } finally {
            reader.close();
        }

        return result;
    }

    /**
     * Walks responses[].textAnnotations[] and keeps each entry that parseTextAnnotation accepts,
     * in service order. If the body is malformed, the entries read so far are returned, because
     * the exception is logged rather than rethrown.
     */
    static private List parseTextAnnotations(String body) throws IOException {
        List result = new ArrayList<TextAnnotation>();

        JsonReader reader = new JsonReader(new StringReader(body));
        try {
            reader.beginObject(); // start process json object
            // If the first member is not "responses", no annotations are read and an empty list
            // results.
            if (reader.nextName().equals("responses")) {
                reader.beginArray(); // start responses array
                while (reader.hasNext()) {
                    reader.beginObject(); // start process response object
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("textAnnotations")) {
                            reader.beginArray(); // start DocumentTextInfo array
                            while (reader.hasNext()) {
                                reader.beginObject(); // start annotation
                                TextAnnotation textAnnotation = parseTextAnnotation(reader);
                                if (textAnnotation != null) {
                                    result.add(textAnnotation);
                                }
                                reader.endObject(); // end annotation
                            }
                            reader.endArray(); // end textAnnotations array
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject(); // end process response object
                }
                reader.endArray(); // end responses array
            }
            reader.endObject(); // end process json object
        } catch (Exception error) {
            Log.d("VIPLibrary", String.format("readJsonString %s", error.getMessage()));
            error.printStackTrace();
        }

        finally {
            reader.close();
        }

        return result;
    }

    /**
     * Reads the members of one annotation object, which the caller has already opened, and returns
     * a TextAnnotation or null. It yields null when there is no description or when the polygon is
     * too short to be text.
     */
    static private TextAnnotation parseTextAnnotation(JsonReader reader) throws IOException {
        TextAnnotation result = new TextAnnotation();

        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("locale")) {
                // The locale value is read and discarded; it is consumed only to keep the reader
                // positioned.
                reader.nextString();
            }
            else if (name.equals("description")) {
                result.description = reader.nextString();
            }
            else if (name.equals("boundingPoly")) {
                reader.beginObject(); // start process bounding poly object
                while (reader.hasNext()) {
                    name = reader.nextName();
                    if (name.equals("vertices")) {
                        reader.beginArray(); // start bounding poly array
                        while (reader.hasNext()) {
                            reader.beginObject(); // start vertice
                            Point vertice = new Point();
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("x")) {
                                    vertice.x = reader.nextInt();
                                }
                                else if (name.equals("y")) {
                                    vertice.y = reader.nextInt();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            // Point starts at (0,0), so an omitted x or y leaves a zero. Any
                            // vertex with a zero coordinate is dropped, even when the other
                            // coordinate is set.
                            if ((vertice.x != 0) && (vertice.y != 0)) {
                                result.vertices.add(vertice);
                            }
                            reader.endObject(); // end vertice
                        }
                        reader.endArray(); // end bounding poly array
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject(); // end process bounding poly object
            } else {
                reader.skipValue();
            }
        }

        // clean up result
        if (result.description != null) {
            result.description = result.description.replaceAll("[^\\p{Print}]", ""); // remove unprintable characters
            // Finds the vertical extent of the kept vertices. With no vertices, bottom - top is
            // MIN_VALUE - MAX_VALUE, which wraps to 1, so the entry is rejected below.
            int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
            for (Point vertice : (ArrayList<Point>)result.vertices) {
                if (vertice.y < top) {
                    top = vertice.y;
                }
                if (vertice.y > bottom) {
                    bottom = vertice.y;
                }
            }
            // Requires a height above 14 pixels. For example, vertices at y=20 and y=36 give 16
            // and are kept, while a span of 20..30 gives 10 and is discarded. A kept entry
            // therefore always has at least two vertices, which the drawing code relies on.
            if (bottom - top > 14) { // limit height to filter out stray marks
                return result;
            }
        }

        // Reached when there is no description or when the height test fails.
        return null;
    }

    /**
     * Edit distance (insertions, deletions, substitutions) computed with two rolling rows of the
     * dynamic-programming table. For example, "CHECK" vs "CHEK" gives 1 and "HERE" vs "HERO" gives
     * 1.
     */
    private static int levenshteinDistance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        // Each pass fills the row for the first i characters of a from the row for i-1;
        // previous[j] starts as j, the cost of building b's prefix from nothing.
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                // Takes the cheapest of an insertion (left), a deletion (above) and a match or
                // substitution (diagonal).
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            // Swapping the rows avoids allocation; after the last pass the finished row is in
            // previous, which is why previous is returned.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }

    // WARNING - this will modify 'strings'
    static private void removePhrase(List strings, String phrase) {

        // check phrase length
        String[] phraseWords = phrase.split(" ");
        // String.split never returns an empty array for a non-empty phrase, so this only guards
        // odd input such as a phrase of spaces.
        if (phraseWords.length <= 0) {
            return;
        }

        // get indices of words starting phrase
        List startIndexes = new ArrayList<Integer>();
        // Every annotation that fuzzily matches the phrase's first word becomes a candidate start.
        // Candidates are tried in list order, and the first that validates is removed.
        String phraseWord = phraseWords[0];
        for (int i = 0; i < strings.size(); i++) {
            String string = ((TextAnnotation)strings.get(i)).description.toUpperCase();
            // A word counts as a match when its length differs by at most 1 and its edit distance
            // is at most 1. The equals check skips the distance for exact matches. Phrases are
            // upper case, so descriptions are upper-cased before comparing.
            if ((Math.abs(phraseWord.length() - string.length()) <= 1) && (phraseWord.equals(string) || (levenshteinDistance(phraseWord, string) <= 1))) {
                startIndexes.add(i);
            }
        }

        // validate starting indices for phrase
        for (int j = 0; j < startIndexes.size(); j++) {
            // Each later phrase word is searched for after the previous match, within 3 positions
            // per word of the start. For example, with the start at index 5, word 1 must lie in
            // 6..8 and word 2 in the positions after that match up to 11.
            int sii = (int)startIndexes.get(j);

            // verify sequential words follow
            List matchIndexes = new ArrayList<Integer>();
            matchIndexes.add(sii);
            int lastMatchIndex = sii;
            for (int i = 1; i < phraseWords.length; i++) {
                phraseWord = phraseWords[i];
                // A phrase word that is not found is simply skipped; lastMatchIndex stays put, so
                // the next word is searched from the same place.
                for (int k = lastMatchIndex + 1; (k < strings.size()) && (k <= (sii + 3 * i)); k++) {
                    String string = ((TextAnnotation) strings.get(k)).description.toUpperCase();
                    if ((Math.abs(phraseWord.length() - string.length()) <= 1) && (phraseWord.equals(string) || (levenshteinDistance(phraseWord, string) <= 1))) {
                        matchIndexes.add(k);
                        lastMatchIndex = k;
                        break;
                    }
                }
            }

            // test words are relatively close, delete and return if true
            if ((matchIndexes.size() > 0) && (matchIndexes.size() >= (phraseWords.length - 1))) {
                // At most one phrase word may be missing. For example, "ENDORSE HERE" needs only 1
                // match, so a lone match on ENDORSE is removed on its own. The check then requires
                // consecutive matched indexes to be no more than 3 apart.
                int prev = (int)matchIndexes.get(0), k;
                for (k = 1; k < matchIndexes.size(); k++) {
                    int next = (int)matchIndexes.get(k);
                    if (next - prev > 3) {
                        break;
                    }
                    prev = next;
                }

                // k reaches the end only if no gap exceeded 3, meaning every match was close to
                // the one before it.
                if (k >= matchIndexes.size()) {
                    // words are close, remove them ends-first (to keep indexes accurate)
                    for (k = (matchIndexes.size() - 1); k >= 0; k--) {
                        // The (int) cast selects remove(int index) rather than remove(Object).
                        // Going from the highest index down keeps the lower indexes valid.
                        strings.remove((int)matchIndexes.get(k));
                    }
                    return;
                }
            }
        }
    }

    //**********************************************************************************************
    // ENDORSEMENT TEST
    //**********************************************************************************************

    static public EndorsementResult verifyEndorsement(Bitmap testBitmap, ArrayList testStrings, short minScore, String apiUrl, String apiKey) {
        // validate inputs
        resultBitmap = null;
        // Resetting both statics first means any early return leaves no bitmap and a score of 0
        // from an earlier call.
        lastScore = 0;
        // NOT_TESTED is returned without contacting the service when there are no test strings or
        // no URL or key. testBitmap and testStrings themselves must not be null.
        if ((testStrings.size() == 0) || (apiKey == null) || (apiKey.length() == 0) || (apiUrl == null) || (apiUrl.length() == 0)) {
            return EndorsementResult.VIP_ENDORSEMENT_TEST_NOT_TESTED;
        }

        // Highest score over all test strings, from 0 to 100, because each word's distance is
        // capped at its length.
        short maxScore = 0;
        try {

            // crop endorsement area from right side of image and rotate 90 deg counter-clockwise
            int crop = (int)(testBitmap.getWidth() * .25);
            // Takes the rightmost 25% of the width at full height. For example, a 1200 x 500 image
            // gives a 300 x 500 strip starting at x=900.
            Bitmap cropBitmap = Bitmap.createBitmap(testBitmap, testBitmap.getWidth() - crop, 0, crop, testBitmap.getHeight());
            Matrix matrix = new Matrix();
            // After the -90 degree rotation that strip becomes 500 x 300, so the endorsement text
            // runs horizontally for recognition.
            matrix.postRotate(-90);
            Bitmap rotatedCropBitmap = Bitmap.createBitmap(cropBitmap, 0, 0, cropBitmap.getWidth(), cropBitmap.getHeight(), matrix, true);
            cropBitmap.recycle();

            // convert image to base64
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG quality 90, Base64 without line breaks so the text can be placed directly in a
            // JSON string.
            rotatedCropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            String byteArray = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
            byteArrayOutputStream.close();
            if (VIPLibrary.debug) Log.d("VIPLibrary", String.format("rotated/cropped %d x %d, base64 size %d", rotatedCropBitmap.getWidth(), rotatedCropBitmap.getHeight(), byteArray.length()));

            // "call" the service
            URL targetUrl = new URL(String.format("%s?key=%s", apiUrl, apiKey));
            // The key is sent as a query parameter appended to apiUrl, so apiUrl must not already
            // contain a query string.
            URLConnection connection = targetUrl.openConnection();
            // The method is set only for HTTP(S) URLs; other schemes fall through with default
            // settings.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpUrlConnection = (HttpURLConnection) connection;
                httpUrlConnection.setRequestMethod("POST");
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setAllowUserInteraction(false);
            // Only the connect timeout is set here.
            connection.setConnectTimeout(10000); // 10 seconds
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");

            // Opening the output stream starts the request, so all properties above must be set
            // before this line.
            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

// Asks for DOCUMENT_TEXT_DETECTION on the one Base64 image. Base64 has no quotes or backslashes,
// so inserting it with %s keeps the JSON valid.
String body = String.format("{\n" +
        "\"requests\": [\n" +
        "{\n" +
        "  \"image\": {\n" +
        "      \"content\": \"%s\"\n" +
        "  },\n" +
        "  \"imageContext\": {\n" +
        "      \"languageHints\": [\"us\"]\n" +
        "  },\n" +
        "  \"features\": [\n" +
        "      {\n" +
        "          \"type\": \"DOCUMENT_TEXT_DETECTION\"\n" +
        "      }\n" +
        "  ]\n" +
        "}\n" +
        "]\n" +
        "}\n", byteArray);
            if (VIPLibrary.debug) Log.d("VIPLibrary", String.format(Locale.US, "body length %d = %s", body.length(), body));

            // writeBytes keeps only the low byte of each char, which is fine here because the body
            // is plain ASCII.
            dataOutputStream.writeBytes(body);
            dataOutputStream.flush();
            dataOutputStream.close();

            // read response
            InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
            // Lines are joined without separators. JSON does not depend on the newlines, so the
            // reply still parses.
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String output;
            while ((output = bufferedReader.readLine()) != null) {
                sb.append(output);
            }
            if (VIPLibrary.debug) Log.d("VIPLibrary", String.format("response %s", sb.toString()));

            // parse response
            String response = sb.toString();
            // An empty reply counts as FAILED, not NOT_TESTED, and lastScore stays 0.
            if (response.length() == 0) {
                return EndorsementResult.VIP_ENDORSEMENT_TEST_FAILED;
            }

            // An error message from the service means FAILED without scoring. A reply that merely
            // fails to parse here goes on to annotation parsing.
            String message = parseErrorMessage(response);
            if (message != null) {
                Log.w("VIPLibrary", String.format("Google Vision API error: %s", message));
                return EndorsementResult.VIP_ENDORSEMENT_TEST_FAILED;
            }

            // get text annotations (except first, it's a copy of all text)
            List<TextAnnotation> textAnnotations = parseTextAnnotations(response);
            // The first entry is removed only when more than one entry is present; a single entry
            // is kept and is both drawn and scored.
            if (textAnnotations.size() > 1) {
                //----------------------------------------------------------------------------
                // remove preprinted words that might appear on the endorsement area
                //----------------------------------------------------------------------------
                textAnnotations.remove(0);
                // Longer phrases are removed before shorter ones that share words, such as "CHECK
                // HERE AFTER MOBILE…" before "CHECK HERE IF…" and "ENDORSE CHECK HERE" before
                // "ENDORSE HERE". Each call removes at most one occurrence of its phrase.
                removePhrase(textAnnotations, "CHECK HERE AFTER MOBILE OR REMOTE DEPOSIT");
                removePhrase(textAnnotations, "CHECK HERE IF MOBILE DEPOSIT");
                removePhrase(textAnnotations, "RESERVED FOR FINANCIAL INSTITUTION USE");
                removePhrase(textAnnotations, "DO NOT WRITE SIGN STAMP BELOW THIS LINE");
                removePhrase(textAnnotations, "DO NOT WRITE STAMP OR SIGN BELOW THIS LINE");
                removePhrase(textAnnotations, "WARNING THE BACK OF THIS CHECK CONTAINS A SIMULATED WATERMARK");
                removePhrase(textAnnotations, "HOLD AT 45 ANGLE TO VIEW");
                removePhrase(textAnnotations, "WILL DISAPPEAR AND REAPPEAR WHEN RUBBED OR EXPOSED TO HEAT");
                removePhrase(textAnnotations, "DEPOSITORY BANK ENDORSEMENT");
                removePhrase(textAnnotations, "ENDORSE CHECK HERE");
                removePhrase(textAnnotations, "ENDORSE HERE");
                removePhrase(textAnnotations, "DO NOT WRITE SIGN STAMP BELOW THIS TYPE");
                removePhrase(textAnnotations, "KNOW YOUR ENDORSER REQUIRE IDENTIFICATION");
                removePhrase(textAnnotations, "FOR FINANCIAL INSTITUTION USE ONLY");
                removePhrase(textAnnotations, "WRITE STAMP OR SIGN BELOW THIS LINE");
                removePhrase(textAnnotations, "PLEASE ENDORSE ABOVE THIS LINE");
            }

            //------------------------------------------------------------------------------------------------------
            // draw bounding boxes and recognized text onto the rotated crop bitmap
            //------------------------------------------------------------------------------------------------------

            Typeface typeface = Typeface.create("Helvetica", Typeface.NORMAL);
            // Boxes and labels are drawn straight into the rotated crop, so annotation
            // coordinates, which are in that image's space, line up.
            Canvas textCanvas = new Canvas(rotatedCropBitmap);
            Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            textCanvas.drawBitmap(rotatedCropBitmap, new Matrix(), null);
            Path boxPath = new Path();
            for (TextAnnotation textAnnotation : textAnnotations) {

                textPaint.setColor(Color.GREEN);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(1);
                // Safe to index 0 because parseTextAnnotation only returns entries with at least
                // two vertices.
                Point vertice = (Point) textAnnotation.vertices.get(0);
                boxPath.reset();
                boxPath.moveTo(vertice.x, vertice.y);
                for (int i = 1; i < textAnnotation.vertices.size(); i++) {
                    vertice = (Point) textAnnotation.vertices.get(i);
                    boxPath.lineTo(vertice.x, vertice.y);
                }
                boxPath.close();
                textCanvas.drawPath(boxPath, textPaint);

                RectF boxRectF = new RectF();
                // The polygon's bounding rectangle anchors the label at its bottom-left corner.
                boxPath.computeBounds(boxRectF, true);
                textPaint.setAlpha(224);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTypeface(typeface);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTextSize(10);
                textPaint.setAntiAlias(true);
                float textWidth = textPaint.measureText(textAnnotation.description);
                textPaint.setColor(Color.YELLOW);
                // A 10 px yellow strip as wide as the text sits behind the 10 px black label, with
                // the text baseline on the box bottom.
                textCanvas.drawRect(boxRectF.left, boxRectF.bottom - 10, boxRectF.left + textWidth, boxRectF.bottom, textPaint);
                textPaint.setColor(Color.BLACK);
                textCanvas.drawText(textAnnotation.description, boxRectF.left, boxRectF.bottom, textPaint);
            }

            //------------------------------------------------------------------------------------------------------
            // score each test string
            //------------------------------------------------------------------------------------------------------
            for (Object json : testStrings) {
                String string = (String)json;
                // Test strings are split on single spaces and upper-cased to match the upper-cased
                // recognized words; a double space produces an empty word of length 0.
                String[] words = string.toUpperCase().split(" ");
                ArrayList wordMatches = new ArrayList<WordMatch>();
                for (String word : words) {
                    wordMatches.add(new WordMatch(word));
                }

                // find exact matches (stops after the first word matched exactly)
                for (WordMatch wordMatch : (ArrayList<WordMatch>) wordMatches) {
                    for (TextAnnotation textAnnotation : textAnnotations) {
                        String textString = (textAnnotation).description.toUpperCase();
                        if (wordMatch.word.equals(textString)) {
                            // Only the first word found exactly is marked here; the fuzzy pass
                            // below also yields 0 for any other exact word.
                            wordMatch.distance = 0; // exact match
                            break;
                        }
                    }
                    if (wordMatch.distance == 0) {
                        break;
                    }
                }

                // find best fuzzy matches
                for (WordMatch wordMatch : (ArrayList<WordMatch>) wordMatches) {
                    if (wordMatch.distance == 0) {
                        continue;
                    }
                    // A candidate must beat the word's own length to count, so an unrelated long
                    // word cannot push the distance above that cap.
                    int minDistance = wordMatch.word.length();
                    for (TextAnnotation textAnnotation : textAnnotations) {
                        String textString = (textAnnotation).description.toUpperCase();
                        int distance = levenshteinDistance(wordMatch.word, textString); // 0 is an exact match
                        if (distance < minDistance) {
                            wordMatch.distance = minDistance = distance;
                        }
                    }
                }

                int totalDistance = 0, totalLength= 0;
                for (WordMatch wordMatch : (ArrayList<WordMatch>) wordMatches) {
                    totalDistance += wordMatch.distance;
                    totalLength += wordMatch.word.length();
                }
                // Score is 100 minus the error percentage, truncated. For example, "JOHN SMITH"
                // with JOHN exact and SMYTH for SMITH gives 100 - 1/9*100 = 88.9, so 88. With
                // totalLength 0 the score is totalDistance, which is then 0.
                int score = (totalLength > 0) ? (int)(100f - (float)totalDistance / (float)totalLength * 100f) : totalDistance;
                if (VIPLibrary.debug) Log.d("VIPLibrary", String.format("SCORE %s --> %d", string, score));
                if (score > maxScore) {
                    maxScore = (short)score;
                }

                // A perfect score cannot be beaten, so the remaining strings are skipped.
                if (score == 100) {
                    break;
                }
            }

            // The best score is stamped at the bottom-left of the crop, on green if it reaches
            // minScore and on yellow otherwise.
            String score = String.format(Locale.US, "SCORE: %d", maxScore);
            textPaint.setAlpha(224);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTypeface(typeface);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(10);
            textPaint.setAntiAlias(true);
            float scoreWidth = textPaint.measureText(score);
            textPaint.setColor((maxScore >= minScore) ? Color.GREEN : Color.YELLOW);
            textCanvas.drawRect(0, textCanvas.getHeight(), scoreWidth, textCanvas.getHeight() - 10, textPaint);
            textPaint.setColor(Color.BLACK);
            textCanvas.drawText(score, 0, textCanvas.getHeight(), textPaint);

            // The result bitmap is published only after drawing completes, so an exception
            // anywhere above leaves it null.
            resultBitmap = Bitmap.createBitmap(rotatedCropBitmap);

        } catch (Exception error) {
            // Any exception in cropping, networking, parsing or drawing ends as FAILED, with
            // lastScore left at 0.
            Log.w("VIPLibrary", "Google Vision API failure");
            error.printStackTrace();
            return EndorsementResult.VIP_ENDORSEMENT_TEST_FAILED;
        }

        // Pass or fail is decided by the best single test string, not by an average over all
        // strings.
        lastScore = maxScore;
        return (maxScore >= minScore) ? EndorsementResult.VIP_ENDORSEMENT_TEST_PASSED : EndorsementResult.VIP_ENDORSEMENT_TEST_FAILED;
    }
}

/*
 * Immutable record of one detected face: its id, its score, and its bounds in both sensor and UI
 * coordinates. Faces order by score alone, so sorting an array puts the best-scoring face last.
 */
package org.webrtc.facedetect;

import android.graphics.Rect;
import android.graphics.RectF;

public final class Face implements Comparable {

    private final int id;
    private final int score;
    private final Rect rectOnSensor;
    private final RectF rectOnUi;

    public Face(int id, int score, Rect rectOnSensor, RectF rectOnUi) {
        this.id = id;
        this.score = score;
        this.rectOnSensor = rectOnSensor;
        this.rectOnUi = rectOnUi;
    }

    public int getScore() {
        return score;
    }

    public int getId() {
        return id;
    }

    public Rect getRectOnSensor() {
        return rectOnSensor;
    }

    public RectF getRectOnUi() {
        return rectOnUi;
    }

    @Override
    public int compareTo(Object o) {
        // Throwing on null matches the Comparable contract; any non-Face argument is rejected with
        // ClassCastException.
        if (o == null) {
            throw new NullPointerException("Face cannot be null");
        }
        if (!(o instanceof Face)) {
            throw new ClassCastException("Object cannot be cast to Face");
        }

        Face face = (Face) o;
        // Only score is compared, so two faces with different ids but equal scores compare as 0.
        // For example, scores 30, 80, 50 sort to 30, 50, 80.
        if (score < face.score) {
            return -1;
        } else if (score == face.score) {
            return 0;
        }

        return 1;
    }

    @Override
    public String toString() {
        return "Face{" +
                "id=" + id +
                ", score=" + score +
                ", rectOnUi=" + rectOnUi +
                '}';
    }
}

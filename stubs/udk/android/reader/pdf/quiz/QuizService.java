// Stand-in for the PDF engine's udk.android.reader.pdf.quiz.QuizService (proprietary engine, not served):
// quizzes belong to the engine's education PDFs; a plain PDF has no draggable quiz content.
package udk.android.reader.pdf.quiz;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.view.pdf.InteractionService;

public class QuizService {
    public List<Annotation> getDragables(int page) {
        return new ArrayList<Annotation>();
    }

    public void dragStart(Annotation annotation) {
    }

    public void dragMove(InteractionService service, MotionEvent event) {
    }

    public void dragComplete(InteractionService service, MotionEvent event) {
    }
}

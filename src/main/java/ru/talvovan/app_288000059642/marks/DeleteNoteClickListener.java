/*
 * Handles a tap on the delete icon in a note's popup by showing a confirmation dialog. The answer
 * goes to a DeleteNoteConfirmListener, which reads the note, the NotesView and the activity stored
 * in these fields to carry out the deletion.
 */
package ru.talvovan.app_288000059642.marks;

import android.view.View;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.DialogActivity;
import ru.talvovan.app_288000059642.adapters.NoteItem;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class DeleteNoteClickListener implements View.OnClickListener {
    final NoteItem note;
    final NotesView notesView;
    final BaseActivity activity;

    DeleteNoteClickListener(NotesView notesView, BaseActivity activity, NoteItem note) {
        this.notesView = notesView;
        this.activity = activity;
        this.note = note;
    }

    @Override
    public void onClick(View v) {
        String title = "Заметки";
        ChoiceSet choices = new ChoiceSet(title, "Удалить заметку?", 2, -1);
        DialogActivity.showDialog(activity, choices, new DeleteNoteConfirmListener(this), false);
    }
}

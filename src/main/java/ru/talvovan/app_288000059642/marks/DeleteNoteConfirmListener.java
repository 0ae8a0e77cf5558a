/*
 * Acts on the answer from the delete-note dialog: on button index 2 it asks NotesView to delete
 * the note, then closes the note popup.
 */
package ru.talvovan.app_288000059642.marks;

import ru.talvovan.app_288000059642.BaseActivity;
import ru.talvovan.app_288000059642.utils.ChoiceSet;

class DeleteNoteConfirmListener implements ChoiceSet.OnChoiceListener {
    final DeleteNoteClickListener clickListener;

    DeleteNoteConfirmListener(DeleteNoteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onChoice(ChoiceSet choice, int buttonIndex) {
        if (buttonIndex == 2) {
            clickListener.notesView.deleteNote(clickListener.note);
            // Clearing popup after dismissing it keeps later code from dismissing a stale window.
            BaseActivity.dismissQuietly(clickListener.notesView.popup);
            clickListener.notesView.popup = null;
        }
    }
}

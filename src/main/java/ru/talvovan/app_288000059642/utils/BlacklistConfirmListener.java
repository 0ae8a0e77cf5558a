/*
 * Callback for the blacklist question asked before a complaint is sent: it may add the element to
 * the blacklist, then sends the complaint with data held by the submit listener.
 */
package ru.talvovan.app_288000059642.utils;

class BlacklistConfirmListener implements ChoiceSet.OnChoiceListener
{
	final ComplaintSubmitListener outer;
	final int userId;
	final String type;
	final String message;
	final String techInfo;

	BlacklistConfirmListener(final ComplaintSubmitListener listener, int userId, String type, String message, String techInfo)
	{
		this.outer = listener;
		this.userId = userId;
		this.type = type;
		this.message = message;
		this.techInfo = techInfo;
	}

	@Override
	public void onChoice(ChoiceSet choiceSet, int choice)
	{
		// Only choice 2 adds to the blacklist; any other choice still sends.
		final boolean addToBlacklist = (choice == 2);
		if (addToBlacklist) ComplaintUtils.updateBlacklistUser(outer.element.getId(),true);
		ComplaintUtils.sendComplaint(outer.messageEdit,userId,type,message,outer.subject,techInfo,outer.activity);
	}
}

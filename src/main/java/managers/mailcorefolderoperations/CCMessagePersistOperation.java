/*
 * Writes one message into the EML cache under its unique message id, unbound to any folder. Its
 * session is looked up from the message's session username.
 */
package managers.mailcorefolderoperations;

import caches.CanaryCoreEMLCache;

import managers.CanaryCoreAccountsManager;

import objects.CCFolder;
import objects.CCMessage;
import objects.CCSession;

public class CCMessagePersistOperation extends CCFolderBaseOperation
{
	CCMessage message;

	public CCMessagePersistOperation(CCMessage message)
	{
		this.message = message;
	}

	@Override
	public CCFolder folder()
	{
		// Returns null so this operation is tied to no folder.
		return null;
	}

	@Override
	public int priority()
	{
		return 5;
	}

	@Override
	public void runOperation()
	{
		super.runOperation();

		CanaryCoreEMLCache.kEML().saveMessage(this.message, this.message.uniqueMessageId());
		this.completeOperation();
	}

	@Override
	public CCSession sessionForOperation() throws MethodNotOverriddenException
	{
		return CanaryCoreAccountsManager.kAccounts().accountForUsername(this.message.session);
	}

	@Override
	public String toString()
	{
		return "Persisting message: " + this.message.uniqueMessageId();
	}
}

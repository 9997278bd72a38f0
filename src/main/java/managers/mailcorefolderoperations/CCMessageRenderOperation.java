/*
 * Renders one message for display on the render queue, choosing an Exchange or EML path from the
 * folder session. The Exchange path asks the server for HTML and raw data. It renders from HTML,
 * or from raw data when the message is encrypted, signed or has no HTML. The EML path fetches
 * missing RFC 822 data over the render IMAP connection. Both paths end in one block: it counts the
 * attempt, clears isGeneratingRender, persists the message, bumps the key's modseq and completes.
 * Completing stores a summary and calls the completion block once.
 */
package managers.mailcorefolderoperations;

import caches.CanaryCoreAttachmentCache;
import caches.CanaryCoreHeaderCache;
import caches.CanaryCoreKeyCache;

import managers.CanaryCoreRelationsManager;
import managers.mailcorefolderoperations.blocks.CCIMAPFolderSyncCompletionBlock;
import managers.render.CCRenderHelper;
import managers.render.CanaryCoreRenderManager;
import managers.render.blocks.CCRenderHelperCompletionBlock;

import objects.CCFolder;
import objects.CCHeader;
import objects.CCKey;
import objects.CCMessage;
import objects.CCSession;
import objects.attachments.CCAttachment;

import shared.CCLog;

public class CCMessageRenderOperation extends CCFolderBaseOperation
{
	public CCMessage message;
	public CCIMAPFolderSyncCompletionBlock completionBlock;
	/**
	 * Read and written under the instance lock so the queue can reprioritise while the operation
	 * waits.
	 */
	public int userPriority;
	public boolean isRendering;
	public boolean shouldRenderByParts;

	public static void saveEventMetadataFromAttachment(CCAttachment att)
	{
	}

	/**
	 * Only attachments whose lowercased filename ends with "ics" are handled; ones not yet
	 * downloaded are fetched first and handled in the fetch callback.
	 */
	public void extractICSMetadataFromAttachmentIfNeeded(CCAttachment att)
	{
		if (!att.filename.toLowerCase().endsWith("ics"))
		{
			return;
		}

		if (att.isDownloaded())
		{
			saveEventMetadataFromAttachment(att);
		}
		else
		{
			CanaryCoreAttachmentCache.kFiles().fetchAttachment(att, (obj, dat) -> saveEventMetadataFromAttachment(obj));
		}
	}

	@Override
	public boolean needsRenderQueue()
	{
		return true;
	}

	public CCMessageRenderOperation(CCFolder folder, CCMessage message, CCIMAPFolderSyncCompletionBlock completionBlock, int userPriority, boolean renderByParts)
	{
		super(folder);
		this.message = message;
		this.completionBlock = completionBlock;
		// Set at construction; the render completion block clears it.
		this.message.isGeneratingRender = true;
		this.userPriority = userPriority;
		this.shouldRenderByParts = renderByParts;
	}

	@Override
	public int priority()
	{
		synchronized (this)
		{
			return this.userPriority;
		}
	}

	@Override
	public boolean shouldShowStatusMessage()
	{
		return true;
	}

	@Override
	public String statusMessage()
	{
		return "Downloading Messages";
	}

	public void setUserPriority(int userPriorityIn)
	{
		synchronized (this)
		{
			this.userPriority = userPriorityIn;
		}
	}

	@Override
	public void cancelOperation()
	{
		// Cancel still passes the message to the completion block, then clears it so
		// completeOperation cannot call it again.
		if (this.completionBlock != null)
		{
			this.completionBlock.call(this.message);
		}

		this.completionBlock = null;
		super.cancelOperation();
	}

	@Override
	public void completeOperation()
	{
		if (this.message.simpleRepresentation != null)
		{
			// The summary is taken from the simple representation and stored only when none exists
			// yet for this mid.
			if (CanaryCoreRelationsManager.kRelations().summaryForMid(this.message.uniqueMessageId()) == null)
			{
				CanaryCoreRelationsManager.kRelations().setSummary(this.message.simpleRepresentation, this.message.uniqueMessageId());
			}
		}

		if (this.completionBlock != null)
		{
			this.completionBlock.call(this.message);
		}

		this.completionBlock = null;
		super.completeOperation();
	}

	@Override
	public int numRemaining()
	{
		// Reports the render manager's remaining count, not this operation's own.
		return CanaryCoreRenderManager.kRender().numRemaining();
	}

	@Override
	public CCSession sessionForOperation() throws MethodNotOverriddenException
	{
		return this.folder.session();
	}

	@Override
	public void runOperation()
	{
		super.runOperation();

		// Without a folder or session nothing can be fetched, so it completes immediately.
		if(this.folder == null || this.folder.session() == null)
		{
			this.completeOperation();
			return;
		}

		if (this.folder.session().useExchange)
		{
			this.renderByExchange();
			return;
		}

		this.renderByEML();
	}

	public void validateAddresses()
	{
		String uniqueMessageId = this.message.uniqueMessageId();
		CCHeader header = CanaryCoreHeaderCache.kHeaders().headerForMid(uniqueMessageId);
		// Both checks only log; neither throws nor stops the render.
		if (header.senderId() == 0)
		{
			CCLog.d("validateAddresses: ", "Invalid sender id");
		}

		String s1 = header.sender().toString().toLowerCase();
		String s2 = this.message.sender().toString().toLowerCase();
		if (!s1.equals(s2))
		{
			CCLog.d("validateAddresses: ", "Validation failed!");
		}
	}

	public void renderByExchange()
	{
		CCKey key = CanaryCoreKeyCache.kKeys().renderKeyForMid(this.message.uniqueMessageId());
		// No render key: returns at once without running the completion block.
		if (key == null)
		{
			return;
		}

		CCRenderHelperCompletionBlock block = () ->
		{
			// The key is non-null on this path, so the attempt counter is bumped without a guard.
			key.renderAttempts++;
			this.message.isGeneratingRender = false;
			CCFolderSynchronizationManager.kSync().persistMessage(this.message);
			CanaryCoreKeyCache.kKeys().incrementModseqForMid(this.message.uniqueMessageId());
			this.completeOperation();
		};

		// An already rendered message skips the fetch but still runs the block, so the key, flag
		// and store are updated.
		if (this.message.isRendered())
		{
			block.call();
			return;
		}

		if(this.folder() == null || this.folder().session() == null)
		{
			block.call();
		}
		else
		{
			this.folder.session().exchange().render(key.uid, this.message.isEncrypted(), (error, html, data) ->
			{
				// An error still runs the block, so the attempt is counted and the generating flag
				// cleared.
				if (error != null)
				{
					block.call();
				}
				else
				{
					this.message.setHtmlString(html);
					this.message.getUnderlyingMessage().setRfc822data(data);

					//Sometimes ms does not provide us the html version, so in that case fallback to the eml render with the data we got
					if (this.message.isEncrypted() || this.message.isSigned() || html == null)
					{
						CCRenderHelper.renderDataAsync(data, this.message, block);
					}
					else
					{
						CCRenderHelper.renderByHTML(html, this.message, block);
					}
				}
			});
		}
	}

	public void renderByEML()
	{
		// Unlike the Exchange path, a null key is allowed here; it is only needed to fetch missing
		// raw data.
		CCKey key = CanaryCoreKeyCache.kKeys().renderKeyForMid(this.message.uniqueMessageId());
		CCRenderHelperCompletionBlock block = () ->
		{
			if (key != null)
			{
				key.renderAttempts++;
			}
			this.message.isGeneratingRender = false;
			CCFolderSynchronizationManager.kSync().persistMessage(this.message);
			CanaryCoreKeyCache.kKeys().incrementModseqForMid(this.message.uniqueMessageId());
			this.completeOperation();
		};

		if (this.message.isRendered())
		{
			block.call();
		}
		else if (this.message.getUnderlyingMessage().getRfc822data() == null)
		{
			// Without a key or key folder the raw data cannot be located, so the block runs with
			// no render.
			if (key != null && key.folder != null)
			{
				this.folder().session().renderImap().getMessageData(key.folder, key.uid, (error, data) ->
				{
					if (error != null)
					{
						error.printStackTrace();
						CCLog.e("renderByEML: ", this.folder.session() + " Render Failed: " + error.getMessage() + " -> " + this.message.uniqueMessageId());
						block.call();
					}
					else
					{
						// The fetched bytes are stored on the message before rendering, so the
						// underlying message holds its raw data afterwards.
						this.message.getUnderlyingMessage().setRfc822data(data);
						CCRenderHelper.renderDataAsync(data, this.message, block);
					}
				});
			}
			else
			{
				block.call();
			}
		}
		else
		{
			// Raw data is already present, so the message renders straight from it.
			CCRenderHelper.renderDataAsync(this.message.rfc822Data(), this.message, block);
		}
	}

	@Override
	public String toString()
	{
		// The status text is the message subject.
		return this.message.subject();
	}
}

/*
 * Turns a suggestion, such as moving a thread to a folder, into a thread-list item whose action
 * moves the given thread. The target folder is looked up by the context name and session key
 * through the accounts manager, then cached; image(), buttonTitle() and performActionWithThread
 * all use that cache. getSuggestionMap separately splits the action string at "||" into a type and
 * a context, and caches the result.
 */
package objects.metadata.objects;

import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreGlobalActionsManager;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCThread;
import objects.metadata.CCMetadata;

import org.json.JSONObject;

import resource.DrawableNames;

public class CCSuggestionsMetadata extends CCMetadata
{
	/**
	 * Cached target folder; because it is set from the lookup result, a null result is looked up
	 * again on the next call.
	 */
	private CCFolder suggestionFolder;
	/**
	 * Lazily built split of the action string; once created, even as an empty object, it is never
	 * rebuilt.
	 */
	private JSONObject suggestionMap;
	
	public CCSuggestionsMetadata(JSONObject metadata)
	{
		super(metadata);
	}

	@Override
	public String title()
	{
		// Reads the type and context keys directly, e.g. type "Move" and context "Receipts" give
		// "Move to Receipts".
		return suggestionType() + " to " + suggestionContext();
	}

	@Override
	public DrawableNames image()
	{
		CCFolder suggestionFolder = getSuggestionFolder();

		// A folder with its own display image overrides the default archive icon.
		if (suggestionFolder.displayImage != null)
		{
			return suggestionFolder.displayImage;
		}

		return DrawableNames.outline_archive_24;
	}

	@Override
	public String information()
	{
		return null;
	}

	@Override
	public boolean shouldDisplayInThreadList()
	{
		return true;
	}

	@Override
	public String buttonTitle()
	{
		/**
		 * Button title should be Trash or Archive if the folder type is set
		 */
		CCFolder suggestionFolder = getSuggestionFolder();

		if (suggestionFolder.type == 7)
		{
			return "Archive";
		}

		if (suggestionFolder.type == 6)
		{
			return "Trash";
		}

		return suggestionType();
	}

	@Override
	public void performActionWithThread(CCThread thread)
	{
		if (thread == null)
		{
			return;
		}
		
		CCFolder suggestionFolder = getSuggestionFolder();

		if (suggestionFolder != null)
		{
			// A positive folder type is passed to the data source's moveThreads overload that
			// takes a type; otherwise the folder object itself is passed. Either way the thread
			// goes in a one-element list.
			if (suggestionFolder.type > 0)
			{
				CanaryCoreGlobalActionsManager.kActions().dataSource.moveThreads(CCNullSafety.newList(thread), suggestionFolder.type);
			}
			else
			{
				CanaryCoreGlobalActionsManager.kActions().dataSource.moveThreads(CCNullSafety.newList(thread), suggestionFolder);
			}
		}
	}

	@Override
	public String url()
	{
		return null;
	}

	@Override
	public boolean wantsToPerformAction()
	{
		return true;
	}
	
	// Getters
	
	public CCFolder getSuggestionFolder()
	{
		if (suggestionFolder != null)
		{
			return suggestionFolder;
		}

		// The lookup runs only when the metadata holds a value under "Move"; that value is used
		// for nothing beyond this null check, and the folder name comes from the context key.
		String suggestionType = CCNullSafety.getJSONString(metadata, "Move");

		if (suggestionType != null)
		{
			String folderName = suggestionContext();
			CCFolder folder = CanaryCoreAccountsManager.kAccounts().folderForAccount(folderName, CCNullSafety.getJSONString(metadata, "session"));
			suggestionFolder = folder;

			return folder;
		}

		return null;
	}
	
	public JSONObject getSuggestionMap()
	{
		if (suggestionMap == null)
		{
			String suggestion = suggestion();
			// Example: action "Move||Receipts" finds "||" at index 4 and splits into type "Move"
			// and context "Receipts"; an action without "||" leaves an empty map.
			int typeStartPos = suggestion.indexOf("||");

			if (typeStartPos != -1)
			{
				String type = suggestion.substring(0, typeStartPos);
				String remainingString = suggestion.substring(typeStartPos + 2);

				suggestionMap = new JSONObject();
				CCNullSafety.putInJSONObject(suggestionMap, "type", type);
				CCNullSafety.putInJSONObject(suggestionMap, "context", remainingString);
			}
			else
			{
				suggestionMap = new JSONObject();
			}
		}

		return suggestionMap;
	}
	
	public String suggestion()
	{
		return CCNullSafety.getJSONString(metadata, "action");
	}

	public String suggestionContext()
	{
		return CCNullSafety.getJSONString(metadata, "context");
	}

	public String suggestionType()
	{
		return CCNullSafety.getJSONString(metadata, "type");
	}

}

/*
 * Runs a folder search against the mail server and merges the hits into the folder's search index.
 * A query comes either as a single free-text term or as a map from field key to value lists. The
 * Exchange path joins every value with AND into one text query. The IMAP path chains AND composite
 * terms built by getTerm. Result UIDs are split into two groups: UIDs not yet stored locally are
 * recorded in the search index, counted in searchModseq, added to the index sets and followed by a
 * server sync. UIDs already stored have their threads looked up by message id and handed to the
 * index. Every path ends in completeOperation, which fires the optional completion block once.
 */
package managers.mailcorefolderoperations;

import caches.CanaryCoreKeyCache;
import caches.CanaryCoreThreadCache;

import classes.CCUidSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import managers.mailcorefolderoperations.blocks.CCIMAPCompletionBlock;

import objects.CCFolder;
import objects.CCNullSafety;
import objects.CCSession;
import objects.search.CCAndCompositeTerm;
import objects.search.CCBodyTextTerm;
import objects.search.CCCcTextTerm;
import objects.search.CCFromTextTerm;
import objects.search.CCSearchTerm;
import objects.search.CCSentSinceTerm;
import objects.search.CCSubjectTextTerm;
import objects.search.CCTextTerm;
import objects.search.CCToTextTerm;

import shared.CCLog;

public class CCFolderSearchOperation extends CCFolderBaseOperation
{
	private Map<String, ArrayList<String>> dict; //For manual filters
	private String term; //For searching
	private CCIMAPCompletionBlock completionBlock;
	/**
	 * Forwarded unchanged to updateWithSearchedUids with the new UIDs. Only the filter constructor
	 * sets it.
	 */
	private String taskId;
	/**
	 * Free-text constructor: dict, taskId and completionBlock stay null, so the IMAP branch takes
	 * the single-term path and completeOperation calls no block.
	 */
	public CCFolderSearchOperation(String term, CCFolder folder)
	{
		super(folder);
		this.term = term;
	}

	/**
	 * Filter constructor: each key names a field understood by getTerm, and every value in its
	 * list becomes its own condition, combined with AND.
	 */
	public CCFolderSearchOperation(ConcurrentHashMap<String, ArrayList<String>> dict, String taskId, CCFolder folder, CCIMAPCompletionBlock completion)
	{
		super(folder);
		this.dict = dict;
		this.taskId = taskId;
		this.completionBlock = completion;
	}

	@Override
	public void completeOperation()
	{
		if (completionBlock != null)
		{
			// The block always receives null and is cleared after its call, so a second
			// completeOperation cannot invoke it again.
			completionBlock.call(null);
			completionBlock = null;
		}

		super.completeOperation();
	}

	@Override
	public int priority()
	{
		return 9;
	}

	@Override
	public boolean shouldShowStatusMessage()
	{
		return true;
	}

	@Override
	public CCSession sessionForOperation()
	{
		return this.folder.session();
	}

	@Override
	public void runOperation()
	{
		super.runOperation();

		// Without a folder or session nothing can be queried, so the else branch completes at
		// once.
		if(this.folder() != null && this.folder().session() != null)
		{
			if(this.folder.session().useExchange)
			{
				// Flattens every value list regardless of key. For example, {subject:[a],
				// sender:[b]} yields "a AND b" in key iteration order, so keys do not restrict the
				// field on this path.
				ArrayList<String> searchString = new ArrayList<>();
				for(String key : dict.keySet())
				{
					searchString.addAll(dict.get(key));
				}
				String finalSearchString = String.join(" AND ", searchString);
				this.folder.session().exchange().searchText(this.folder().exchangeFolderId, finalSearchString, (error, uidSet) ->
				{
					if(error != null || uidSet.size() <= 0)
					{
						CCLog.d("[SEARCH][" + this.folder().session() + "][" + this.folder().exchangeFolderName + "]", "Failed / No Results: [" + error + "," + (true) + ",] " + dict + ", " + term);
					}
					else
					{
						CCLog.d("[SEARCH][" + this.folder().session() + "][" + this.folder().exchangeFolderName + "]", "Found valid results: [" + uidSet.size() + "]" + dict + ", " + term);

						CCUidSet newUids = CCUidSet.newSet();
						CCUidSet matchedUids = CCUidSet.newSet();

						// UIDs absent from localUids still need fetching; UIDs already present
						// only need their threads reported.
						uidSet.reverseEnumerateIndexes((uid) ->
						{
							if(!this.folder().localUids().containsIndex(uid))
							{
								newUids.addIndex(uid);
							}
							else
							{
								matchedUids.addIndex(uid);
							}
						}, () -> {return false;});

						if(newUids.size() > 0)
						{
							this.folder().index.searchIndex.updateWithSearchedUids(newUids, (ConcurrentHashMap) this.dict, this.taskId);
							// Same order on both paths: the index learns the UIDs, the folder's
							// search counter is bumped, the UIDs join its index sets, and a server
							// synchronization is requested.
							this.folder().searchModseq++;
							this.folder().updateWithIndexSets(newUids.asArrayList());
							this.folder().synchronizeServer();
						}

						if(matchedUids.size() > 0)
						{
							// Resolves stored UIDs to message ids through the key cache, then each
							// mid to its cached thread, keyed by UID for didDownloadThreads.
							Map<Long, String> mands = CanaryCoreKeyCache.kKeys().midsForUids(matchedUids, this.folder());

							ConcurrentHashMap map = new ConcurrentHashMap<>();
							for(long uid : mands.keySet())
							{
								String mid = mands.get(uid);
								Object thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
								map.put(uid, thread);
							}

							this.folder().index.searchIndex.didDownloadThreads(map);
						}
					}



					// Runs on failure, empty results and success alike, so the operation finishes
					// once the server replies.
					completeOperation();
				});
			}
			else
			{
				// Folds terms left to right: values a, b, c give And(And(a, b), c). The first term
				// is taken as-is through continue.
				CCSearchTerm activeTerm = null;
				if (this.dict != null)
				{
					for (String key : this.dict.keySet())
					{
						for (String value : this.dict.get(key))
						{
							CCSearchTerm localTerm = getTerm(key, value);
							if (activeTerm == null)
							{
								activeTerm = localTerm;
								continue;
							}

							activeTerm = new CCAndCompositeTerm(activeTerm, localTerm);
						}
					}
				}
				else if(this.term != null && this.term.length() > 0)
				{
					// Key "any" matches no field branch in getTerm, so the plain term becomes a
					// generic CCTextTerm.
					activeTerm = getTerm("any", this.term);
				}

				if(activeTerm != null)
				{
					this.folder().session().imap().search(this.folder().path(), activeTerm, (err, uids) ->
					{
						// Results are applied only when the folder's active search (searchDict or
						// searchTerm) still matches this operation's query; otherwise the reply is
						// only logged.
						boolean shouldResults;
						if(this.dict != null)
						{
							shouldResults = CCNullSafety.nullOrEquals(this.dict, this.folder.searchDict);
						}
						else
						{
							shouldResults = this.term.equals(this.folder.searchTerm);
						}

						//Check folder and return results if this is what was intended
						if (err == null && shouldResults && uids.size() > 0)
						{
							CCUidSet uidsThatExist = CCUidSet.newSet();
							CCUidSet uidsThatDontExist = CCUidSet.newSet();

							//Process the results considering validation
							CCUidSet localUids = this.folder().localUids(); //Use the CCUids contained in the db
							uids.enumerateIndexes(index ->
							{
								if (localUids.containsIndex(index))
								{
									uidsThatExist.addIndex(index);
								}
								else
								{
									uidsThatDontExist.addIndex(index);
								}
							});

							if (uidsThatDontExist.size() > 0) //Valid
							{
								// Unseen UIDs follow the same sequence as in the Exchange branch.
								this.folder.index.searchIndex.updateWithSearchedUids(uidsThatDontExist, (ConcurrentHashMap) this.dict, this.taskId);
								this.folder.searchModseq++;
								this.folder.updateWithIndexSets(CCNullSafety.newList(uidsThatDontExist));
								this.folder.synchronizeServer();
							}

							if (uidsThatExist.size() > 0)
							{
								// Already-stored UIDs are mapped from mid to cached thread before
								// being passed to the search index.
								Map<Long, String> mands = CanaryCoreKeyCache.kKeys().midsForUids(uidsThatExist, this.folder);

								ConcurrentHashMap map = new ConcurrentHashMap<>();
								for(long uid : mands.keySet())
								{
									String mid = mands.get(uid);
									Object thread = CanaryCoreThreadCache.kThreads().threadForMid(mid);
									CCNullSafety.putMap(map, uid, thread);
								}

								this.folder.index.searchIndex.didDownloadThreads(map);
							}
						}
						else
						{
							CCLog.i("[SEARCH]", "Failed");
						}

						this.completeOperation();
					});
				}
				else
				{
					// A null dict with a null or empty term leaves no query, so the operation
					// completes without contacting the server.
					CCLog.i("[SEARCH]", "Ignoring");
					this.completeOperation();
				}
			}
		}
		else
		{
			completeOperation();
		}
	}

	/**
	 * Maps a filter key to a search term type, with unknown keys falling back to CCTextTerm. For
	 * "date" the value must be epoch milliseconds, so "1000" gives a sent-since term one second
	 * after the epoch. A non-numeric value makes Long.parseLong throw NumberFormatException.
	 */
	private CCSearchTerm getTerm(String key, String value)
	{
		CCSearchTerm term = null;
		if(key.equals("sender"))
		{
			term = new CCFromTextTerm(value);
		}
		else if(key.equals("receipients"))
		{
			term = new CCToTextTerm(value);
		}
		else if(key.equals("cc"))
		{
			term = new CCCcTextTerm(value);
		}
		else if(key.equals("subject"))
		{
			term = new CCSubjectTextTerm(value);
		}
		else if(key.equals("body"))
		{
			term = new CCBodyTextTerm(value);
		}
		else if(key.equals("date"))
		{
			Date date = new Date(Long.parseLong(value));
			term = new CCSentSinceTerm(date);
		}
		else
		{
			term = new CCTextTerm(value);
		}
		return term;
	}


	@Override
	public String toString()
	{
		String queryString;
		// The filter map's text wins over the term, and a null term prints as empty.
		if (this.dict != null)
		{
			queryString = this.dict.toString();
		}
		else
		{
			queryString = this.term != null ? this.term : "";
		}

		return "Searching for: " + queryString;
	}
}

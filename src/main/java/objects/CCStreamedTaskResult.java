package objects;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import managers.CanaryCoreLinkManager;
import managers.CanaryCoreUtilitiesManager;

import objects.blocks.CCStreamedTaskCompletionBlock;
import objects.blocks.CCStreamedTaskProgressBlock;

import org.json.JSONException;
import org.json.JSONObject;

import shared.CCLog;

/**
 * Streams an answer over a websocket to progress and completion blocks. An answer may begin with
 * message ids between the begin and end tags.
 */
public class CCStreamedTaskResult
{
    private final static String TAG = "[SEMANTIC]";
    /**
     * Holds each task strongly from construction until complete() unregisters it.
     */
    private static ConcurrentHashMap<String,CCStreamedTaskResult> tasks = new ConcurrentHashMap<>();

    public CCStreamedTaskCompletionBlock completionBlock;
    public CCStreamedTaskProgressBlock progressBlock;

    private ArrayList mids;
    private boolean hasReceivesIds;
    private int lastPiece;

    private CCSocket socket;
    private JSONObject data;
    private String answer, taskIdentifier, startTag, endTag;

    /// MARK: - Initializers

    public CCStreamedTaskResult(JSONObject data_)
    {
        /// Creator identifier
        taskIdentifier = UUID.randomUUID().toString();

        /// Setup the message data
        data = data_;

        /// Message search response tags
        startTag = "[ID Begin]";
        endTag = "[ID End]";

        /// Setup base answer
        answer = "";
        lastPiece = 0;
        // While true, deltas go straight to progressBlock and no id tags are parsed.
        hasReceivesIds = true;

        /// Register to the static task map
        registerTask(this);
    }

    /// MARK: - Connect

    private void listenToMessageEvents()
    {
        /// Ensure socket isn't null. If the socket is null then the object
        /// Gets deallocated in the search manager and the object is deallocated
        if (socket != null)
        {
            socket.setOnMessage((text)->
            {
                try
                {
                    /// Load the JSON object
                    JSONObject messageObject = new JSONObject(text);

                    /// Delta is the new text that appears in the response
                    String delta = CCNullSafety.getJSONString(messageObject, "answer");
                    int currentID = CCNullSafety.getJSONInt(messageObject, "id");

                    if (!CCNullSafety.nullOrEmpty(delta))
                    {
                        lastPiece = currentID;

                        /// Remove white space at the start of a message
                        if (CCNullSafety.nullOrEmpty(answer))
                        {
                            // Leading spaces and line breaks are stripped only while the answer is
                            // still empty.
                            delta = removeEmptyPrefix(delta);
                        }

                        /// Append the delta to the answer
                        answer += delta;

                        /// Ids already received, stream the delta
                        if (hasReceivesIds)
                        {
                            // progressBlock gets the raw delta; only the stored answer is trimmed.
                            answer = removeEmptyPrefix(answer);

                            if (progressBlock != null)
                            {
                                progressBlock.progress(delta, mids);
                            }
                        }

                        /// No useable message ids were receieved. Search the reponse to
                        /// see if what messages fell through
                        else if (answer.contains(endTag))
                        {
                            hasReceivesIds = true;

                            // Example: "[ID Begin]a,b[ID End] Hi" puts the id text up to the end
                            // tag into setIds and leaves "Hi" as the answer.
                            int priorityID = answer.indexOf(endTag) + endTag.length();
                            setIds(answer.substring(0, priorityID));

                            if (answer.length() > priorityID)
                            {
                                answer = removeEmptyPrefix(answer.substring(priorityID));
                            }
                            else
                            {
                                answer = "";
                            }

                            /// Callback with the message ids and the answer so far
                            if (progressBlock != null)
                            {
                                // This first callback carries the whole answer so far, while later
                                // ones carry only each delta.
                                progressBlock.progress(answer, mids);
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            });
        }
    }

    private void onCloseSocket()
    {
        /// Ensure socket isn't null. If the socket is null then the object
        /// Gets deallocated in the search manager and the object is deallocated
        if (socket != null)
        {
            // A close ends the task, just as an error does.
            socket.setOnClose(()->
            {
                CCLog.d(TAG, "[Socket] Closed....");

                /// Message is complete
                complete();
            });
        }
    }

    private void onFailedToComplete()
    {
        /// Ensure socket isn't null. If the socket is null then the object
        /// Gets deallocated in the search manager and the object is deallocated
        if (socket != null)
        {
            socket.setOnError(()->
            {
                CCLog.e(TAG, "[Socket] Error....");

                /// Message is complete
                complete();
            });
        }
    }

    private void onOpenSocket()
    {
        /// Ensure socket isn't null. If the socket is null then the object
        /// Gets deallocated in the search manager and the object is deallocated
        if (socket != null)
        {
            /// Send data over websocket
            socket.setOnOpen(()->
            {
                // Checked again because disconnectSocket may clear the field before the open event
                // fires.
                if (socket != null &&
                        socket.isOpen())
                {
                    socket.send(data.toString());
                }
            });
        }
    }

    /// MARK: - Tasks

    public static void registerTask(CCStreamedTaskResult task)
    {
        tasks.put(task.taskIdentifier, task);
    }

    public static void unregisterTask(CCStreamedTaskResult task)
    {
        tasks.remove(task.taskIdentifier);
    }

    /// MARK: - Task Completion Cleanup

    public void complete()
    {
        /// Ensure the socket gets cleared
        disconnectSocket();

        /// End streaming. Send the answer back
        if (completionBlock != null)
        {
            // An empty answer is replaced with fallback text; mids stays null if no ids were
            // parsed.
            completionBlock.completion(CCNullSafety.nullOrEmpty(answer) ?
                            "Oops! Something went wrong" :
                            answer,
                    mids);
        }

        unregisterTask(this);
    }

    public void disconnectSocket()
    {
        /// Disconnect socket
        if (socket != null)
        {
            // Clearing the queue stops any throttled reconnect, and SOCKET_CLOSE_CODE keeps
            // onClose from scheduling a new one.
            socket.socketQueue.clear();

            if (socket.isOpen())
            {
                /// Add a close tag to the code...
                socket.close(CCSocket.SOCKET_CLOSE_CODE, "do not open socket");
            }

            /// Set the socket to null
            socket = null;
        }
    }

    /// MARK: - Helpers

    public String removeEmptyPrefix(String str)
    {
        /// Strip leading spaces and line breaks
        while(!CCNullSafety.nullOrEmpty(str) &&
                ((str.startsWith(" ")) ||
                (str.startsWith("\n")) ||
                (str.startsWith("\r"))))
        {
            str = str.substring(1);
        }

        return str;
    }

    /**
     * Expects both tags with begin before end. Entries that cleanString leaves empty are dropped,
     * so "[ID Begin]12,,34[ID End]" yields two ids at most.
     */
    public void setIds(String method)
    {
        int start = method.indexOf(startTag) + startTag.length();
        String substring = method.substring(start, method.indexOf(endTag));

        ArrayList<String> actualUIDS = new ArrayList<>();
        String[] substrings = substring.split(",");

        /// Keep only non-empty ids
        for(String substring_ : substrings)
        {
            String sub = CanaryCoreUtilitiesManager.kUtils().cleanString(substring_);

            if (!CCNullSafety.nullOrEmpty(sub))
            {
                actualUIDS.add(sub);
            }
        }

        /// Get message ids for opening parsing
        mids = actualUIDS;
    }

    /// MARK: - Send Message

    public void start()
    {
        /// Setting the authentication
        data = CanaryCoreLinkManager.kLinks().setSearchAuthenticationToJson(data);

        /// Only on message send
        if (data.has("auth_key"))
        {
            // A socket opens only when authentication added "auth_key"; otherwise the task
            // completes at once with the fallback answer.
            try
            {
                // All handlers are set before connect so no early event finds a missing block.
                socket = new CCSocket(new URI("wss://search.app.example/answer/feed"),
                                      TAG);

                /// Listen to message events
                listenToMessageEvents();

                /// Set socket open event
                onOpenSocket();

                /// Set error block
                onFailedToComplete();

                /// Listen for a close signal
                onCloseSocket();

                /// Connect to the websocket
                socket.connect();
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
        }

        /// Not Authenticated
        else
        {
            // The completion block still runs, and the task leaves the static map.
            CCLog.v(TAG, "[SOCKET] Not connecting since link session not authenticated for search");

            /// Complete immediately
            complete();
        }
    }
}

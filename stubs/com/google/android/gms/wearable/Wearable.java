// Stand-in for Google Play services' com.google.android.gms.wearable.Wearable (not served by the
// registry). A watch is a device, so this is a plain in-process stand-in: it lists no node until
// addNode adds one, and it keeps the data items the app puts and the messages it sends, so that
// they can be read back with getDataItem and getSentMessages.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Wearable {

    public static final Api API = new Api("Wearable.API");

    /** Play services' code for a client that is not connected (or lacks Wearable.API). */
    public static final int STATUS_API_NOT_CONNECTED = 17;
    /** Play services' code for a message sent to a node that is not connected. */
    public static final int STATUS_TARGET_NODE_NOT_CONNECTED = 4000;

    private static final Object LOCK = new Object();
    private static final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    private static final Map<String, PutDataRequest> dataItems = new HashMap<String, PutDataRequest>();
    private static final List<SentMessage> sentMessages = new ArrayList<SentMessage>();

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            Status status = checkClient(client);
            if (status.isSuccess()) {
                synchronized (LOCK) {
                    dataItems.put(request.getPath(), request);
                }
            }
            return new PendingResult<DataItemResult>(new Answer(status));
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            Status status = checkClient(client);
            final List<Node> list = new ArrayList<Node>();
            if (status.isSuccess()) {
                synchronized (LOCK) {
                    list.addAll(nodes.values());
                }
            }
            return new PendingResult<GetConnectedNodesResult>(new NodesAnswer(status, list));
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            Status status = checkClient(client);
            if (status.isSuccess()) {
                synchronized (LOCK) {
                    if (nodes.containsKey(nodeId))
                        sentMessages.add(new SentMessage(nodeId, path, data == null ? new byte[0] : data.clone()));
                    else status = new Status(STATUS_TARGET_NODE_NOT_CONNECTED);
                }
            }
            return new PendingResult<SendMessageResult>(new Answer(status));
        }
    };

    private Wearable() {
    }

    private static Status checkClient(GoogleApiClient client) {
        if (client == null || !client.hasConnectedApi(API)) return new Status(STATUS_API_NOT_CONNECTED);
        return new Status(0);
    }

    /** Connects a watch with this node id; it is listed from now on. */
    public static Node addNode(final String id) {
        Node node = new Node() {
            @Override
            public String getId() {
                return id;
            }
        };
        synchronized (LOCK) {
            nodes.put(id, node);
        }
        return node;
    }

    /** The last data item put for this path, or null if none was. */
    public static PutDataRequest getDataItem(String path) {
        synchronized (LOCK) {
            return dataItems.get(path);
        }
    }

    /** Every message delivered to a node, oldest first. */
    public static List<SentMessage> getSentMessages() {
        synchronized (LOCK) {
            return Collections.unmodifiableList(new ArrayList<SentMessage>(sentMessages));
        }
    }

    /** Forgets the nodes, data items and messages (the store outlives a single test). */
    public static void reset() {
        synchronized (LOCK) {
            nodes.clear();
            dataItems.clear();
            sentMessages.clear();
        }
    }

    /** A message the app sent to a node. */
    public static final class SentMessage {
        private final String nodeId;
        private final String path;
        private final byte[] data;

        SentMessage(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getPath() {
            return path;
        }

        public byte[] getData() {
            return data.clone();
        }

        @Override
        public String toString() {
            return nodeId + " " + path;
        }
    }

    private static class Answer implements DataApi.DataItemResult, MessageApi.SendMessageResult {
        private final Status status;

        Answer(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    private static final class NodesAnswer extends Answer implements NodeApi.GetConnectedNodesResult {
        private final List<Node> list;

        NodesAnswer(Status status, List<Node> list) {
            super(status);
            this.list = list;
        }

        @Override
        public List<Node> getNodes() {
            return list;
        }
    }
}

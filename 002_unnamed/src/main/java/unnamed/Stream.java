/*
 * Abstract message base that leaves its real behaviour to subclasses. Each subclass must supply a
 * payload type. getMessageType, isReplicable and createResponse throw unless a subclass overrides
 * them. handleResponse ignores its argument and handleError always throws.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class Stream extends BaseMessage {
	public Stream() {
	}

	public Stream(ByteBuffer buf) {
		super(buf);
	}

	@Override
	public String toString() {
		return getClass().getName();
	}

	public final void handleResponse(Response response) {
		// no-op
	}

	public final void handleError(ErrorInfo error) {
		throw new RuntimeException();
	}

	public boolean isReplicable() {
		throw new RuntimeException("you should have asked replicate decider for " + getClass().getSimpleName());
	}

	@Override
	public void parse(ByteBuffer buf) {
		super.parse(buf);
	}

	public byte getMessageType() {
		throw new RuntimeException("you should have asked someone else for " + getClass().getSimpleName());
	}

	public abstract PayloadType getPayloadType();

	/**
	 * MessageFactory overrides this to true and also supplies getMessageType and createResponse.
	 */
	public boolean isSelfDispatching() {
		return false;
	}

	public ParsedMessage createResponse(ByteBuffer buf) {
		throw new RuntimeException("you should have used the legacy factory for " + getClass().getSimpleName());
	}

}

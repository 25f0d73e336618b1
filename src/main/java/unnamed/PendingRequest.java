package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/* Represents a deferred request. */
public abstract class PendingRequest<T> {

	// A weak reference to the target.
	final WeakReference<T> target;

	/**
	 * cancel() only sets this flag. Any work already in progress must check it.
	 */
	boolean cancelled;
	boolean completed;

	public final Request request;
	final Object tag;

	public final Picasso picasso;
	final String key;
	final int errorResId;
	public final int memoryPolicy;
	final int networkPolicy;

	final boolean noFade;
	final Drawable errorDrawable;

	PendingRequest(Picasso picasso, T target, Request request,
			int memoryPolicy, int networkPolicy, int errorResId,
			Drawable errorDrawable, String key, Object tag, boolean noFade) {
		this.picasso = picasso;
		this.request = request;
		// Holds the target weakly. Picasso's referenceQueue is package-private, so the reference is
		// registered with no queue; the TargetReference still leads back to this request.
		this.target = target == null ? null : new TargetReference<T>(
				this, target, null);
		this.memoryPolicy = memoryPolicy;
		this.networkPolicy = networkPolicy;
		this.noFade = noFade;
		this.errorResId = errorResId;
		this.errorDrawable = errorDrawable;
		this.key = key;
		// With no tag given, the request is its own tag.
		this.tag = (tag != null ? tag : this);
	}

	/** Called when the resource is successfully loaded. */
	public abstract void complete(Bitmap result, Picasso.LoadedFrom from);

	/** Called when there is an error loading the resource. */
	public abstract void error();

	/** Attempt to cancel this request. */
	public void cancel() {
		cancelled = true;
	}

	Request getRequest() {
		return request;
	}

	/** Returns the target or a {@code null} reference after GC. */
	public T getTarget() {
		// Null both when no target was given and after the target has been collected.
		return target == null ? null : target.get();
	}

	/**Returns the key*/
	public String getKey() {
		return key;
	}

	/** Returns true if this object has been cancelled. */
	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isCompleted() {
		return completed;
	}

	int getMemoryPolicy() {
		return memoryPolicy;
	}

	int getNetworkPolicy() {
		return networkPolicy;
	}

	public Picasso getPicasso() {
		return picasso;
	}

	Picasso.Priority getPriority() {
		return request.priority;
	}

	Object getTag() {
		return tag;
	}

	/** A weak reference to the target that keeps its pending request. */
	public static class TargetReference<M> extends WeakReference<M> {

		/**
		 * Strong link back to the owning request, readable after the referent is gone.
		 */
		public final PendingRequest action;

		public TargetReference(PendingRequest action, M referent,
				ReferenceQueue<? super M> q) {
			super(referent, q);
			this.action = action;
		}
	}
}

/*
 * Keeps the total size of a local media directory under a limit. On start and then every hour, it
 * measures the space in use, and once usage reaches the limit it deletes top-level entries in the
 * order set by FileUtil.compareTimestamps until usage falls to 75% of the limit. The limit is
 * given in GB, and the system property can cap it in MB. UpdateSpaceLimit changes the limit, which
 * takes effect at the next scheduled run.
 */
package com.belnovik.media.actor;

import akka.actor.Cancellable;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.media.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

public class SpaceLimiter extends UntypedActor {
	// upper bound in MB, disabled when not positive
	private static final int MAX_LIMIT = Integer.parseInt(System.getProperty("com.belnovik.media.space.limit.max", "-1"));
	
	private static final String LIMIT_SPACE = "limitSpace";
	
	/**
	 * Period in minutes between cleanup runs.
	 */
	private static final int SPACE_LIMITER_DELAY = 60;

	private final LoggingAdapter log = Logging.getLogger(context().system(), this);

	private final File root;
	
	// limit in bytes
	private long spaceLimit;

	// target for purge
	private long spaceTarget;

	/**
	 * Periodic trigger, cancelled in postStop so it stops sending messages to a dead actor.
	 */
	private Cancellable task;

	/**
	 * The first run is scheduled with zero delay, so the cleanup starts almost at once.
	 */
	public SpaceLimiter(File root, int limitInGb) {
		this.root = root;
		updateSpaceLimit(limitInGb);
		
		task = context().system().scheduler().schedule(
				Duration.create(0, TimeUnit.SECONDS), 
				Duration.create(SPACE_LIMITER_DELAY, TimeUnit.MINUTES), 
				self(), LIMIT_SPACE, context().dispatcher(), self());

		log.debug("SpaceLimiter initialized, root = [{}], limit = {}GBs.", root, limitInGb);
	}

	@Override
	public void postStop() throws Exception {
		task.cancel();
	}

	@Override
    public void onReceive(Object message) throws Exception {
        if (LIMIT_SPACE.equals(message)) {
            limitSpace();
        } else if (message instanceof UpdateSpaceLimit) {
            updateSpaceLimit((UpdateSpaceLimit) message);
        } else {
            unhandled(message);
        }
    }
	
	/**
	 * Example with a 10 GB limit: the target is 7.5 GB, so at 10.2 GB used, files are deleted
	 * until usage is at most 7.5 GB or the candidates run out. Usage exactly at the limit also
	 * triggers a cleanup.
	 */
	private void limitSpace() {
		log.info("Cleaning up local store.");
        long used = FileUtil.usedSpace(root);

        if (used < spaceLimit) {
            log.info("Local store is below limit.");
            return;
        }

        List<File> candidates = deletionCandidates();
        Iterator<File> iterator = candidates.iterator();

        while (used > spaceTarget && iterator.hasNext()) {
            File next = iterator.next();
            // The length is read before deletion because a deleted file reports 0. A failed
            // delete, such as a non-empty directory, leaves the count unchanged.
            long length = next.length();

            if (next.delete()) {
                used -= length;
            } else {
                log.warning("Could not delete file: [{}].", next.getPath());
            }
        }
    }

    /**
     * A non-positive limit throws and leaves the current limit in place.
     */
    private void updateSpaceLimit(UpdateSpaceLimit message) {
    	if (message.limit <= 0) {
    		throw new IllegalArgumentException("Invalid space limit: " + message.limit);
    	}

    	log.debug("Update space limit to {}GBs.", message.limit);
    	updateSpaceLimit(message.limit);
    }
    
    private List<File> deletionCandidates() {
    	List<File> result = new ArrayList<>();
    	
    	// Only direct children are listed; null means the root is not a readable directory.
    	File[] files = root.listFiles();
        
        if (files == null) {
    		throw new RuntimeException("Failed to list files of root: " + root.getPath());
        } 

        result.addAll(Arrays.asList(files));
        Collections.sort(result, FileUtil::compareTimestamps);

        return result;
    }
    
    private void updateSpaceLimit(long inGb) {
        // The long argument keeps the byte arithmetic in long: 2 GB gives 2,147,483,648 instead of
        // overflowing int.
        spaceLimit = inGb * 1024 * 1024 * 1024;
        
        if (MAX_LIMIT > 0) {
            // The cap is in MB and is multiplied with 1024L so it cannot overflow int.
            spaceLimit = Math.min(spaceLimit, (MAX_LIMIT * 1024L * 1024));
        }
        
        // stop pruning space at 75% full
        spaceTarget = Math.round(spaceLimit * 0.75);
    }

	public static final class UpdateSpaceLimit {
		public final long limit;

		public UpdateSpaceLimit(long limit) {
			this.limit = limit;
		}
	}
}

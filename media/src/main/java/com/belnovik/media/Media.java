/*
 * Declares the media messages of the protocol: requests to load or abort content by uri, feedback
 * on progress, abort, errors and track length, and the track and cue-point values. Storage.Model
 * folds that feedback into a map from uri to load progress, so a caller passes each feedback to
 * update and reads progress back per uri. Storage.Util maps a uri to a local file: http and https
 * uris are hashed into a short base-36 key, other uris are used as they stand, and an extension is
 * appended.
 */
package com.belnovik.media;

import com.belnovik.protocol.Protocol;

import java.io.File;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Root type that every message, value and helper below implements or extends, directly or through
 * Storage.
 */
public interface Media extends Protocol {
    
    /**
     * Media storage protocol: loading of media content by uri.
     *
     */
    @Protobuf(tag=3)
    public static interface Storage extends Media {
        
        /**
         * Request to load the content at the given uri.
         * 
         */
        @Protobuf
        public final static class Load implements Storage, Act {

        	public final String uri;

        	public Load( String uri){
            	this.uri = uri;
        	}

        }

        /**
         * Load progress notification, from 0 to 100.
         * A progress of 100 marks a completed load.
         */
        @Protobuf
        public final static class Loaded implements Storage, Feedback {
        	
        	public final String uri;
            /**
             * Storage.Model treats 0 as the start of a load and 100 as its end; other values are
             * stored as they arrive.
             */
            public final int progress;
            
            public Loaded( final String uri, final int progress ) {
            	this.uri = uri;
                this.progress = progress;
            }

        }

        /**
         * Aborts a load request.
         */
        public final static class AbortLoad implements Storage, Act {
            public final String uri;
            
            public AbortLoad( final String uri ) {
                this.uri = uri;
            }
        }

        @Protobuf
        public final static class LoadAborted implements Storage, Feedback {
            public final String uri;
            
            public LoadAborted( final String uri ) {
                this.uri = uri;
            }
        }

        
        /**
         * Loading of the given uri failed.
         * 
         */
        @Protobuf
        public final static class LoadError extends Error implements Storage {
        	public final String uri;

            public LoadError( final Throwable cause, final String uri ) {
                super( cause );
                this.uri = uri;
            }
        }
        
        public final static class TrackInfo implements Storage, Feedback {
        	public final String uri;
        	public final long length;
            
            public TrackInfo( final String uri, final long length ) {
                this.uri = uri;
                this.length = length;
            }
        }

        /**
         * Keeps the load progress of each uri from storage feedback.
         *
         */
        public class Model implements Storage, Protocol.Model {
            /**
             * Holds only uris whose load is under way; a uri leaves the map when its load reaches
             * 100 or is aborted.
             */
            protected final HashMap< String, Integer > loads = new HashMap< String, Integer >();
            
            /**
             * Returns null both for a uri never seen and for one whose load finished or was
             * aborted, so callers cannot tell those cases apart.
             */
            public Integer progress( final String uri ) {
                return loads.get( uri );
            }

            @Override
            public void update( final Feedback feedback ) {
                // Any other feedback type falls through every branch and leaves the map unchanged.
                if ( feedback instanceof Loaded )
                    onLoaded( ((Loaded) feedback) );
                else if ( feedback instanceof LoadAborted)
                	onLoadAborted((LoadAborted)feedback);
                else if ( feedback instanceof TrackInfo)
                	onTrackInfo((TrackInfo)feedback);
            }

            protected void onLoaded( final Loaded loaded ) {
                // Example: Loaded(u, 0) stores 0, Loaded(u, 40) stores 40, then Loaded(u, 100)
                // removes u so progress(u) returns null.
                if ( loaded.progress == 0 )
                    loads.put( loaded.uri, 0 );
                else if ( loaded.progress == 100 )
                    loads.remove( loaded.uri );
                else
                    loads.put( loaded.uri, loaded.progress );
            }

            protected void onLoadAborted( final LoadAborted aborted ) {
                // Removing a uri that is not in the map does nothing, so an abort after completion
                // is harmless.
                loads.remove( aborted.uri );
            }
            
            /**
             * Empty hook for subclasses; the track length is not kept in this model.
             */
            protected void onTrackInfo( final TrackInfo info ) {
            }
        }
        
        public final static class Util implements Storage {
        	public final static String MP3_EXTENSION = ".mp3";
        	public final static String AAC_EXTENSION = ".aac";
        	
        	/**
        	 * Turns a web uri into a fixed key so the same uri always maps to the same local file
        	 * name.
        	 */
        	public static String keyOf( String uri) {
        		// URI.create throws IllegalArgumentException on a malformed uri; a uri without a
        		// scheme gives null and is returned unchanged below.
        		final String scheme = URI.create( uri).getScheme();
        		if (  "http".equals( scheme) || "https".equals( scheme)) {
	        		try {
	        			// Every Java platform must support MD5, so the catch below only wraps an
	        			// exception that should not occur.
	        			final MessageDigest digest = MessageDigest.getInstance("MD5");
				        final byte[] array = digest.digest( uri.getBytes());
				        // base-36 key built from the four 32-bit words of the MD5 digest
						return Long.toString( 0XFFFFFFFFL & bytesToInt( array, 0), 36 ) + 
							   Long.toString( 0XFFFFFFFFL & bytesToInt( array, 4), 36 ) +
							   Long.toString( 0XFFFFFFFFL & bytesToInt( array, 8), 36 ) +
							   Long.toString( 0XFFFFFFFFL & bytesToInt( array, 12), 36 );
					} catch (NoSuchAlgorithmException e) {
						throw new RuntimeException( e);
					}
        		}
        		// Non-web uris are used as the key unchanged, so their characters end up in the
        		// file name.
        		return uri;
        	}
        	
        	public static File fileOf( final File root, final String uri) {
        		return fileOf( root, uri, MP3_EXTENSION);
        	}
        	
        	public static File fileOf( final File root, final String uri, String extension) {
        		// A null extension falls back to .mp3, which is how the two-argument pathOf gets
        		// its default.
        		if ( extension == null)
        			extension = MP3_EXTENSION;
        		// Example: root /cache and key abc with the default extension give /cache/abc.mp3.
        		return new File( root, keyOf( uri) + extension);        		
        	}
    		
    		public static String pathOf( final File root, final String uri) {
    			return pathOf( root, uri,  null);
    		}
    		
    		public static String pathOf( final File root, final String uri, final String extension) {
    			return fileOf( root, uri, extension).getPath();
    		}
    		
    		public static String extensionOf( final String uri) {
    		    // The last dot is used, so host names and query strings can make the result fail
    		    // the check below.
    		    final int index = uri.lastIndexOf( "." );
    		    if ( index == -1)
    		        return null;
    		    
    		    final String result = uri.substring(  index);
    		    return result.matches( "." + "\\w+") ? result : null;
    		}
    		
    		private Util() {
    		}
    		
    		/**
    		 * Reads four bytes starting at off as one big-endian int; the caller masks it with
    		 * 0xFFFFFFFF so a set top bit does not print a minus sign.
    		 */
    		private static int bytesToInt(byte[] bytes, int off) {
    		    int ret = 0;
    		    
    		    // Example: bytes 01 02 03 04 give 0x01020304; masking each byte with 0xFF stops
    		    // sign extension from filling the upper bits.
    		    for (int i=off, n=24; i<off + 4; i++, n-=8) {
    		        ret |= (bytes[i] & 0xFF) << n;
    		    }
    		    return ret;
    		}

        }
    }
    
    @Protobuf
    public static final class Track implements Media, Message {
    	
    	/**
    	 * Internal (local) track handler.
    	 */
    	public final String key;
    	
    	/**
    	 * Remote track location.
    	 */
    	public final String uri;
    	
    	/**
    	 * Track duration.
    	 */
    	public final long duration;
    	
    	/**
    	 * Cue points
    	 */
    	@Optional
    	public final CuePoints cuePoints;

    	/**
    	 * Parameters passed to uri
    	 */
    	@Optional
    	public final String parameters;
    	
    	/**
    	 * The shorter constructors chain down to the full one with null cue points and parameters.
    	 */
    	public Track( String key, String uri, long duration) {
    		this( key, uri, duration, null);
    	}

    	public Track( String key, String uri, long duration, CuePoints cuePoints) {
    		this( key, uri, duration, cuePoints, null);
    	}
    	
    	public Track( String key, String uri, long duration, CuePoints cuePoints, String parameters) {
    		this.key = key;
    		this.uri = uri;
    		this.duration = duration;
    		this.cuePoints = cuePoints;
    		this.parameters = parameters;
    	}

    	public String fullUri() {
    		return parameters == null 
    				? uri
    				: uri + "?" + parameters;
    	}

    	@Override
    	public String toString() {
    		return "Track{" +
                    "key='" + key + '\'' +
                    ", uri='" + uri + '\'' +
                    ", duration=" + duration +
                    ", parameters='" + parameters + '\'' +
                    '}';
    	}

    	@Override
    	public boolean equals( Object o) {
    		if ( this == o) return true;
    		if ( o == null || getClass() != o.getClass()) return false;
    		Track track = ( Track) o;
    		// Equality covers all five fields, with two null fields counted as equal.
    		if ( duration != track.duration) return false;
    		if ( key != null ? !key.equals( track.key) : track.key != null) return false;
    		if ( uri != null ? !uri.equals( track.uri) : track.uri != null) return false;
    		if ( cuePoints != null ? !cuePoints.equals( track.cuePoints) : track.cuePoints != null) return false;
    		return parameters != null ? parameters.equals( track.parameters) : track.parameters == null;
    	}

    	@Override
    	public int hashCode() {
    		int result = key != null ? key.hashCode() : 0;
    		result = 31 * result + (uri != null ? uri.hashCode() : 0);
    		// Folds the 64-bit duration into an int by xoring its high and low halves.
    		result = 31 * result + (int) (duration ^ (duration >>> 32));
    		result = 31 * result + (cuePoints != null ? cuePoints.hashCode() : 0);
    		result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
    		return result;
    	}

    }

    /**
     * Pair of cue points: in marks where the track starts,
     * out marks where it stops.
     *
     */
    @Protobuf
    public static final class CuePoints implements Media, Message {

        @Optional
        public final CuePoint in;

        @Optional
        public final CuePoint out;

        public CuePoints( CuePoint in, CuePoint out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public boolean equals( Object o) {
            if ( this == o) return true;
            if ( o == null || getClass() != o.getClass()) return false;
            CuePoints cuePoints = ( CuePoints) o;
            if ( in != null ? !in.equals( cuePoints.in) : cuePoints.in != null) return false;
            return out != null ? out.equals( cuePoints.out) : cuePoints.out == null;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal pairs share a hash.
            return 31 * (in != null ? in.hashCode() : 0) + (out != null ? out.hashCode() : 0);
        }

    }

    /**
     * A cue point: start and length.
     *
     */
    @Protobuf
    public static final class CuePoint implements Media, Message {

        public final long start;
        public final long length;

        public CuePoint(long start, long length) {
            this.start = start;
            this.length = length;
        }

        @Override
        public boolean equals( Object o) {
            if ( this == o) return true;
            if ( o == null || getClass() != o.getClass()) return false;
            CuePoint cuePoint = ( CuePoint) o;
            // Two cue points are equal only when both start and length match.
            return start == cuePoint.start && length == cuePoint.length;
        }

        @Override
        public int hashCode() {
            return 31 * (int) (start ^ (start >>> 32)) + (int) (length ^ (length >>> 32));
        }

    }

}

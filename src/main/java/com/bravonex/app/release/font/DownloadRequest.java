/*
 * Carries one font action to a download task. Equality and hash use only action and font, so two
 * requests for the same font and action match whatever their sizes.
 */
package com.bravonex.app.release.font;

public class DownloadRequest{ 
        public int action;
        public ProgressTarget font;
        /**
         * -1 marks an unknown value; a positive expectedSize replaces the server-reported length
         * when a download is checked for completion.
         */
        public long length = -1;
        public int expectedSize = -1;
        
        public static DownloadRequest of(int action, ProgressTarget font, long length, int size) {
                DownloadRequest req = new DownloadRequest();
                req.action = action;
                req.font = font;
                req.length = length;
                req.expectedSize = size;
                return req;
                }
        
        @Override
        public boolean equals(Object o) {
                if (this == o) 
                	return true;
                if (o == null || getClass() != o.getClass()) 
                	return false;

                 DownloadRequest other = (DownloadRequest) o;
                 if (action != other.action) 
                	 return false;
                 if (font != null) 
                	 return font.equals(other.font);
                 return other.font == null;
        }

        @Override
        public int hashCode() {
                 int result = action;
                 result = 31 * result + (font != null ? font.hashCode() : 0);
                 return result;
        }

}

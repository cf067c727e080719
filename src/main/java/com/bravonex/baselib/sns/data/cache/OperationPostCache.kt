/*
 * Keeps one shared map from post id to PostInfo records and answers whether a post has been shown.
 * isPostShown returns the stored flag, or false when the map has no entry for the id.
 */
package com.bravonex.baselib.sns.data.cache

class OperationPostCache {
    companion object {
        /**
         * OfficialOperationDetailData.isValid asks this shared instance whether a post was shown.
         */
        val instance = OperationPostCache()
    }

    private val postInfos = mutableMapOf<Int, PostInfo>()

    fun isPostShown(id: Int): Boolean {
        // An id with no entry counts as not shown.
        return postInfos[id]?.isShown() ?: false
    }

    /**
     * Holds one post's id, its shown flag and a time in milliseconds.
     */
    class PostInfo(
        private val postId: Int,
        private val shown: Boolean,
        private val timeMillis: Long) {
        fun isShown(): Boolean {
            return shown
        }

        /**
         * Two records are equal only when the id, shown flag and time all match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PostInfo) return false

            if (postId != other.postId) return false
            if (shown != other.shown) return false
            if (timeMillis != other.timeMillis) return false

            return true
        }

        /**
         * Combines the same three fields that equals compares, using 31 as the multiplier, so
         * equal records get equal hashes.
         */
        override fun hashCode(): Int {
            var result = postId
            result = 31 * result + (if (shown) 1 else 0)
            result = 31 * result + timeMillis.hashCode()
            return result
        }

        override fun toString(): String {
            return "OfficialOperationPostInfoData(id=$postId, shown=$shown, time=$timeMillis)"
        }
    }
}

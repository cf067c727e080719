/*
 * Keeps the app-wide grid layout catalogue in a singleton that is its own LifecycleOwner, so it
 * can observe LiveData without a screen. loadLayouts loads a pair of packs on an IO coroutine and
 * stores them in layoutPackPair. It then opens initLatch, merges both packs into one GridPack,
 * publishes it as currentPack and reports progress through resultLiveData. Purchase changes
 * re-merge the stored pair through checkListForPurchasedInfoChanged, and workSem lets only one
 * load or recheck run at a time.
 */
package com.bravonex.app.common

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.bravonex.app.cloud.layouts.CloudLayoutData
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.grids.GridItemList
import com.bravonex.app.grids.GridPack
import com.bravonex.app.iab.IabPurchaseState
import com.bravonex.app.release.gridtemplate.config.CustomGridLayout
import com.bravonex.baselib.iab.IabStateHolder
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

object LayoutResourcesViewModel : LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)

    @Volatile
    private var currentPack: GridPack = GridPack(
        HashMap(),
        HashMap(),
        HashMap(),
        hashMapOf(),
        "EMPTY_PACK_KEY"
    )

    /**
     * Fair lock (true) taken by the query methods around reads of currentPack; waiting threads get
     * it in arrival order.
     */
    private val lock: Lock = ReentrantLock(true)
    /**
     * Compared by reference (===), not by content, with merge results; a match is posted as
     * Failure(1, null) and leaves currentPack unchanged.
     */
    private val emptyPack = GridPack(
        HashMap(),
        HashMap(),
        HashMap(),
        hashMapOf(),
        "EMPTY_PACK_KEY"
    )

    /**
     * Opened once the first load has stored layoutPackPair; rechecks and merges wait on it.
     * loadLayouts' finally counts it down again so a failed load cannot leave them blocked; extra
     * countDown calls on an open latch do nothing.
     */
    @Volatile
    private var initLatch: CountDownLatch = CountDownLatch(1)

    /**
     * Null until the first loadLayouts call; getGridLayouts treats null as loading not started and
     * skips waiting.
     */
    @Volatile
    private var loadLatch: CountDownLatch? = null
    private val syncLock = Any()
    /**
     * Shared empty result for an unknown type, a missing count or a lock failure; every such
     * caller gets this same instance.
     */
    private val emptyGridLayouts = GridItemList(mutableListOf())
    /**
     * One fair permit, so only one of loadLayouts and checkListForPurchasedInfoChanged runs its
     * merge at a time.
     */
    private val workSem = Semaphore(1, true)

    /**
     * Packs from LayoutPackLoader; first and second become pack1 and pack2 of the merge, and a
     * null pair or member merges as an empty pack.
     */
    @Volatile
    private var layoutPackPair: Pair<GridPack?, GridPack?>? = null

    internal var purchaseState: IabPurchaseState? = null
    private val layoutFlags = HashMap<String, Boolean>()
    /**
     * Done is set on Main at startup; the IO coroutines post Loading, then Idle on success or
     * Failure(1, null) when the merge returns emptyPack.
     */
    val resultLiveData = MutableLiveData<LayoutResult>()

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * Logs and reports any uncaught exception from coroutines started in scope; coroutines started
     * directly on GlobalScope do not use it.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLog.warn("LayoutResourcesViewModel app scope exception $exception")
            CrashlyticsUtils.logException(Throwable("LayoutResourcesViewModel app scope exception $exception"))
        }
    }
    private val scope = GlobalScope + exceptionHandler

    /**
     * Runs on first access of the object. Lifecycle changes go to Main because LifecycleRegistry
     * expects the main thread. Purchase observation starts after RESUMED, so the observer is
     * active at once.
     */
    init {
        /* lifecycle setting */
        GlobalScope.launch(Dispatchers.Main) {
            resultLiveData.value = LayoutResult.Done
            lifecycleRegistry.markState(Lifecycle.State.CREATED)
            lifecycleRegistry.markState(Lifecycle.State.STARTED)
            lifecycleRegistry.markState(Lifecycle.State.RESUMED)
            observePurchaseState()
        }
    }

    val cloudLayoutsLiveData = MutableLiveData<List<CloudLayoutData>>()
    private var customGridLayouts = HashMap<String, CustomGridLayout>()


    internal val ratioLayout: JsonObject by lazy(RatioLayoutLoader)

    private val stretchLayoutIds: HashSet<String> by lazy(StretchLayoutIdLoader)


    /**
     * Each call makes a new repository and registers LayoutEventObserver on it, so repeated calls
     * add observers on separate repositories.
     */
    fun loadCloudLayouts(context: Context) {
        val repo = CloudGridLayoutRepository()
        repo.layouts.observe(this, LayoutEventObserver)
        repo.loadLayoutListWithJob(context)
    }

    /**
     * Seeds purchaseState before observing; if the LiveData already holds a value, observing
     * delivers it to PurchaseStateObserver, which starts a recheck.
     */
    private fun observePurchaseState() {
        purchaseState = IabStateHolder.getState().value
        IabStateHolder.getState().observe(this, PurchaseStateObserver)
    }


    @Suppress("EXPERIMENTAL_API_USAGE")
    internal fun checkListForPurchasedInfoChanged() {
        scope.launch(Dispatchers.IO) {
            AppLog.warn("LayoutResourcesViewModel start recheck purchase")
            // Waiting before taking workSem matters: loadLayouts opens initLatch while holding the
            // permit, so a recheck holding the permit here would block both.
            initLatch.await()

            AppLog.warn("LayoutResourcesViewModel start recheck purchase wait done")

            try {
                try {
                    workSem.acquire()

                    resultLiveData.postValue(LayoutResult.Loading)

                    val mergedPack = mergeListWithPolicy1Async().await()
                    if (mergedPack === emptyPack) {
                        AppLog.warn("LayoutResourcesViewModel recheck purchase invalid grid pack data result")
                        resultLiveData.postValue(LayoutResult.Failure(1, null))
                    } else {
                        currentPack = mergedPack
                        resultLiveData.postValue(LayoutResult.Idle)
                    }
                    AppLog.warn("LayoutResourcesViewModel recheck purchase done")
                } catch (e: Exception) {
                    AppLog.warn("LayoutResourcesViewModel recheck purchase cause exception $e")
                    CrashlyticsUtils.logException(Throwable("LayoutResourcesViewModel recheck purchase cause exception $e"))
                }
            } finally {
                workSem.release()
                AppLog.warn("LayoutResourcesViewModel recheck purchase done release semaphore")
            }
        }
    }

    fun loadLayouts(context: Context) {
        synchronized(syncLock) {
            if (loadLatch == null) {
                loadLatch = CountDownLatch(1)
            }
        }

        @Suppress("EXPERIMENTAL_API_USAGE")
        scope.launch(Dispatchers.IO) {
            AppLog.warn("LayoutResourcesViewModel start kt-co workSem: ${workSem.queueLength}")
            try {
                try {
                    workSem.acquire()


                    // If loading throws, the merge is skipped and the catch runs, but the finally
                    // still opens both latches.
                    val packsDeferred = LayoutPackLoader().loadPacksAsync(context)
                    val loadedPacks = packsDeferred.await()
                    layoutPackPair = loadedPacks

                    // Opened right after layoutPackPair is stored, so the merge and any waiting
                    // recheck see the new pair.
                    initLatch.countDown()

                    resultLiveData.postValue(LayoutResult.Loading)

                    val mergedPack = mergeListWithPolicy1Async().await()

                    if (mergedPack === emptyPack) {
                        AppLog.warn("LayoutResourcesViewModel kt-co invalid grid pack data result")
                        resultLiveData.postValue(LayoutResult.Failure(1, null))
                    } else {
                        currentPack = mergedPack
                        resultLiveData.postValue(LayoutResult.Idle)
                    }

                    AppLog.warn("LayoutResourcesViewModel kt-co done")
                } catch (e: Exception) {
                    AppLog.warn("LayoutResourcesViewModel loadLayouts cause exception $e")
                    CrashlyticsUtils.logException(Throwable("LayoutResourcesViewModel loadLayouts cause exception $e"))
                }
            } finally {
                // Repeats the countDown so a load that threw still frees waiters; loadLatch lets
                // getGridLayouts stop waiting. Neither latch is recreated, so later loads do not
                // make readers wait again.
                initLatch.countDown()
                loadLatch?.countDown()
                workSem.release()
                AppLog.warn("LayoutResourcesViewModel kt-co done release semaphore")
            }
        }.invokeOnCompletion(CompletionLogger)
    }


    /**
     * Builds a new GridPack from both packs after initLatch opens. Each merge gets a fresh UUID
     * key, which isCurrentPack compares against.
     */
    private fun mergeListWithPolicy1Async() = GlobalScope.async(Dispatchers.IO) {
        AppLog.warn("LayoutResourcesViewModel kt-co mergeListWithPolicy1Async await latch")
        initLatch.await()
        AppLog.warn("LayoutResourcesViewModel kt-co mergeListWithPolicy1Async")
        val nKey = UUID.randomUUID().toString()

        val pairForFirst = layoutPackPair
        val pack1 = pairForFirst?.first ?: GridPack(packKey = nKey)
        val pairForSecond = layoutPackPair
        val pack2 = pairForSecond?.second ?: GridPack(packKey = nKey)

        val newItems: MutableMap<String, GridItemInfo> = mutableMapOf()
        // pack2 is put last, so a duplicate name keeps pack2's entry; for example, name "a" in
        // both packs maps to pack2's item.
        newItems.putAll(pack1.itemsByName)
        newItems.putAll(pack2.itemsByName)

        val newCountLayouts: MutableMap<Int, GridItemList> = mutableMapOf()

        // Keys come from both maps. Example: pack1 counts {1,2,3}, pack2 {2,4} gives keys
        // {1,2,3,4}. Key 2 holds pack1's items then pack2's.
        val largerCountLayouts =
            if (pack1.layoutsByCount.size > pack2.layoutsByCount.size) pack1.layoutsByCount else pack2.layoutsByCount

        // Adding sets gives their union, so a key found in both packs is visited once.
        for (mKey in largerCountLayouts.keys + pack1.layoutsByCount.keys + pack2.layoutsByCount.keys) {
            val tmp = mutableListOf<GridItemInfo>()

            pack1.layoutsByCount[mKey]?.items?.let {
                tmp.addAll(it)
            }

            pack2.layoutsByCount[mKey]?.items?.let {
                tmp.addAll(it)
            }

            newCountLayouts[mKey] = GridItemList(tmp)
        }

        // Stretch lists are merged like count lists: the union of keys, with pack1's items before
        // pack2's.
        val newStretchLayouts: MutableMap<Int, GridItemList> = mutableMapOf()
        val largerStretchLayouts =
            if (pack1.layoutsByStretch.size > pack2.layoutsByStretch.size) pack1.layoutsByStretch else pack2.layoutsByStretch

        for (sKey in largerStretchLayouts.keys + pack1.layoutsByStretch.keys + pack2.layoutsByStretch.keys) {
            val tmp = mutableListOf<GridItemInfo>()

            pack1.layoutsByStretch[sKey]?.items?.let {
                tmp.addAll(it)
            }

            pack2.layoutsByStretch[sKey]?.items?.let {
                tmp.addAll(it)
            }

            newStretchLayouts[sKey] = GridItemList(tmp)
        }
        val newItemsByLayout: MutableMap<String, GridItemInfo> = mutableMapOf()
        newItemsByLayout.putAll(pack1.itemsByLayout)
        newItemsByLayout.putAll(pack2.itemsByLayout)

        return@async GridPack(
            newItems,
            newCountLayouts,
            newStretchLayouts,
            newItemsByLayout,
            nKey
        )
    }

    /**
     * Swaps the given item for the current pack's entry with the same key; returns the argument
     * unchanged when the key is absent or locking throws.
     */
    fun resolveGridItemInfo(itemInfo: GridItemInfo): GridItemInfo {
        try {
            lock.lockInterruptibly()

            return if (currentPack.itemsByName.containsKey(itemInfo.key)) {
                currentPack.itemsByName[itemInfo.key]!!
            } else {
                itemInfo
            }
        } catch (ce: Exception) {
            return itemInfo
        } finally {
            lock.unlock()
        }
    }

    fun getGridItemsMap(): Map<String, GridItemInfo> {
        try {
            lock.lockInterruptibly()

            return currentPack.itemsByName
        } catch (ce: Exception) {
            return HashMap()
        } finally {
            lock.unlock()
        }
    }

    /**
     * True only for the key of the pack published now; a key saved before a merge stops matching
     * afterwards.
     */
    fun isCurrentPack(pk: String): Boolean {
        try {
            lock.lockInterruptibly()

            return pk == currentPack.packKey
        } catch (ce: Exception) {
            return false
        } finally {
            lock.unlock()
        }
    }

    /**
     * Blocks up to 2000 ms for the first load, then picks by type: 0 reads layoutsByCount and 1
     * reads layoutsByStretch. E.g. type 0, count 3 gives layoutsByCount[3] or the shared empty
     * list. A timeout is not reported, and the current pack is used.
     */
    fun getGridLayouts(type: Int, count: Int): GridItemList {
        AppLog.warn("LayoutResourcesViewModel getGridLayoutsWithCount $count, waiting...valid list")

        if (loadLatch != null) {
            try {
                loadLatch?.await(2000, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                AppLog.warn("LayoutResourcesViewModel getGridLayoutsWithCount $count, waiting...valid list cause exception $e")
                CrashlyticsUtils.logException(Throwable("LayoutResourcesViewModel getGridLayoutsWithCount $count, waiting...valid list cause exception $e"))
            }
        } else {
            AppLog.warn("LayoutResourcesViewModel getGridLayoutsWithCount not enter load layout yet...")
            CrashlyticsUtils.logException(Throwable("LayoutResourcesViewModel getGridLayoutsWithCount not enter load layout yet"))
        }

        AppLog.warn("LayoutResourcesViewModel getGridLayoutsWithCount countDown valid wait done")

        try {
            lock.lockInterruptibly()
            return when (type) {
                0 -> {
                    currentPack.layoutsByCount[count] ?: emptyGridLayouts
                }

                1 -> {
                    currentPack.layoutsByStretch[count] ?: emptyGridLayouts
                }

                else -> emptyGridLayouts
            }
        } catch (ce: Exception) {
            return emptyGridLayouts
        } finally {
            lock.unlock()
        }
    }

    public fun setCustomGridLayout(pkgName: String, customGridLayout: CustomGridLayout) {
        customGridLayouts.put(pkgName, customGridLayout)
    }

    public fun getCustomGridLayout(pkgName: String): CustomGridLayout? {
        return customGridLayouts[pkgName]
    }

    fun getGridInfoByLayoutName(layout: String): GridItemInfo? {
        try {
            lock.lockInterruptibly()
            return currentPack.itemsByLayout[layout]
        } catch (e: Exception) {
            AppLog.verbose("getGridInfoByLayoutName e: $e")
            return null
        } finally {
            lock.unlock()
        }
    }

    /**
     * Reads currentPack without the lock. Stretch key 1 checks the item against one fixed package
     * name instead of its list; other keys scan their list by pkgName. Returns true on the first
     * match.
     */
    fun containsGridItem(gridItemInfo: GridItemInfo): Boolean {
        for ((stretch, layouts) in currentPack.layoutsByStretch) {
            if (stretch == 1) {
                if (gridItemInfo.pkgName == "com.bravonex.resource.grid.basic_1_1") {
                    return true
                }
            } else {
                for (item in layouts) {
                    if (item.pkgName == gridItemInfo.pkgName) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns the first count key, in map iteration order, whose list holds the same pkgName, or 0
     * if none does; no lock is taken.
     */
    fun findGridCount(gridItemInfo: GridItemInfo): Int {
        for ((key, value) in currentPack.layoutsByCount) {
            for (item in value) {
                if (item.pkgName == gridItemInfo.pkgName) {
                    return key
                }
            }
        }
        return 0
    }

    fun setLayoutFlag(layoutId: String, flag: Boolean) {
        layoutFlags[layoutId] = flag
    }

    fun getLayoutFlag(layoutId: String): Boolean {
        return if (layoutFlags.contains(layoutId)) {
            layoutFlags[layoutId]!!
        } else {
            false
        }
    }

    /**
     * Goes through getGridLayouts, so it can wait up to 2 s before searching for the fixed default
     * package name.
     */
    fun getDefaultGridItem(mode: Int, freeCount: Int): GridItemInfo? {
        return getGridLayouts(mode, freeCount).findByPackageName("DEFAULT_LAYOUT_PKG")
    }

    fun isStretchLayout(layoutId: String): Boolean {
        return stretchLayoutIds.contains(layoutId)
    }
}

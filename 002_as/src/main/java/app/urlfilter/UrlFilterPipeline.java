/*
 * Builds and caches step graphs that classify a downloaded page, and registers the stages those
 * graphs call by id. getInstance maps a filtering mode and the ksfOrUvbl flag to one of four
 * cached graphs and builds each on first use. Each graph may run URL detection and image search,
 * then a flag check, an error check on the parsed document, and forks whose branches run the
 * mode's step and further numbered steps. Abort checks between steps end a run early with a
 * ranking or an error. Steps share state through the FilterContext returned by createResult: URL
 * detection and image search fill it, and the abort checks read it.
 */
package app.urlfilter;

import as.you.engine.filter.Context;
import as.you.engine.filter.FilterError;
import as.you.engine.filter.pipeline.Source;
import as.you.engine.filter.pipeline.StageRegistry;
import app.analysis.condition.AbortIfError;
import app.analysis.condition.AbortIfResult;
import as.you.engine.filter.pipeline.stages.CoverageStage;
import app.analysis.tree.Node;
import app.analysis.result.Ranking;
import app.analysis.result.Result;
import as.you.d.j.Dictionary;
import as.you.d.j.DictionaryManager;
import as.you.d.j.b.FilterWordsLoader;
import as.you.core.download.DownloadResponse;
import as.you.app.home.HomeStartup;
import app.urlfilter.blacklist.UrlDetectionStep;
import as.you.engine.image.ImageSearcher;
import as.you.wish.e.GenericWordMap;
import as.you.wish.logging.Log;

public class UrlFilterPipeline extends Source
{
    protected static final int MODE_IMAGE_SEARCH = 1;
    
    protected static final int MODE_STRICT_WORD = 2;

    /**
     * Registers the stages for ids 1, 2 and -11 when the class loads; a RuntimeException is only
     * logged, so class initialisation still completes.
     */
    static
    {
        try
        {
            StageRegistry.register(new ImageSearchStep(), MODE_IMAGE_SEARCH, "Image Search");
            StageRegistry.register(new WordFilterStep(), MODE_STRICT_WORD, "Strict Word Filter");
            StageRegistry.register(new UrlDetectionStep(), -11, "URL detection");
        }
        catch (RuntimeException e)
        {
            Log.error(e);
        }
    }

    /**
     * Cache indexed by the instanceMode that getInstance computes, 0 to 3; each slot is filled on
     * first request.
     */
    private static UrlFilterPipeline[] instances = new UrlFilterPipeline[4];
    
    @Override
    public Result createResult()
    {
        // Every step casts context.result to FilterContext, so results must be created here.
        return new FilterContext();
    }
    
    private static void registerStep(int id, Node node)
    {
        // Only branch 1 of the first fork is routed here, sending it to DEFAULT_BRANCH.
        node.setBranch(id, DEFAULT_BRANCH);
    }
    
    /**
     * format is the step id run on branch 0 of the first fork: -10 for modes 1, 2 and 5, or
     * MODE_STRICT_WORD for mode 3. ksfOrUvbl adds URL detection and image search in front of the
     * common steps.
     */
    private static UrlFilterPipeline buildPipeline(int format, boolean ksfOrUvbl)
    {
        UrlFilterPipeline filter = new UrlFilterPipeline();
        
        Node node = filter;
        
        // Both conditions are required because UrlFilter only loads the matcher under autoStart;
        // without it step -11 would find no matcher.
        if (ksfOrUvbl && HomeStartup.autoStart)
        {
            // URL detection
            node = node.addStep(-11)
                       .addAbortIfResult(new AbortIfResult.ResultSource()
            {
                @Override
                public Ranking evaluate(Source sender, Context context)
                {
                    Ranking r = null;
                    FilterContext fc = (FilterContext) context.result;
                    if (fc.urlDetected)
                    {
                        // A detected URL aborts with a ranking that marks only category 0 present.
                        r = new Ranking(context.getCategoryCount(), false);
                        r.setPresent(0, true);
                    }
                    return r;
                }
            });
        }
        
        // Step -1 aborts with category 0 marked when the result's flag and context flag 0 are both
        // set.
        node = node.addStep(-1).addAbortIfResult(new AbortIfResult.ResultSource()
        {
            @Override
            public Ranking evaluate(Source sender, Context context)
            {
                Result r = context.result;
                if (null != r && r.flag && context.isFlagSet(0))
                {
                    Ranking rr = new Ranking(context.getCategoryCount(), false);
                    rr.setPresent(0, true);
                    return rr;
                }
                else
                    return null;
            }
        });
        
        // The nested search in ImageSearchStep always asks for a graph built with ksfOrUvbl false,
        // so that graph has no image step and the search cannot recurse.
        if (ksfOrUvbl)
            // Image search
            node = node.addStep(MODE_IMAGE_SEARCH)
                       .addAbortIfResult(new AbortIfResult.ResultSource()
            {
                @Override
                public Ranking evaluate(Source sender, Context context)
                {
                    FilterContext fc = (FilterContext) context.result;
                    // ImageSearchStep sets imageResult to null when the image page had no
                    // categories, so the run continues past this check.
                    if (fc.imageResult != null)
                    {
                        if (Log.isDebug())
                            Log.debug("Abort with result from ImageSearchStep : " + fc.imageResult);
                        return fc.imageResult;
                    }
                    else
                        return null;
                }
            });
        
        // Step -2 must leave a result with a document; otherwise the run aborts with a parsing
        // error before steps -3 and the fork.
        Node node2 = node.addStep(-2).addAbortIfError(new AbortIfError.ErrorSource()
        {
            @Override
            public FilterError evaluate(Source sender, Context context)
            {
                if (null == context.result || null == context.result.document)
                    return new FilterError(0, "Undefined error while parsing document.");
                else
                    return null;
            }
        }).addStep(-3).addFork(-1);
        
        registerStep(1, node2);
        
        // Branch 0 runs the mode's step and aborts with its ranking as soon as results is
        // non-null, so steps -5, -6 and the second fork run only when it produced none.
        node2 = node2.setBranchStep(0, format)
                   .addAbortIfResult(new AbortIfResult.ResultSource()
                   {
                       @Override
                       public Ranking evaluate(Source sender, Context context)
                       {
                           if (context.result.results != null)
                               return context.result.results;
                           else
                               return null;
                       }
                   })
                   .setBranchStep(0, -5)
                   .addStep(-6)
                   .addFork(-3);
        // Branch 1 of the second fork stops when the node reports a negative outcome.
        node2.setBranch(1, Node.stopOnNegative());
        
        // The run aborts when fewer words were recognized than the dictionary's word count; with
        // no raw categories the check passes.
        node2.setBranchStep(0, -7)
                   // Abort when too few words were recognized
                   .addAbortIfError(new AbortIfError.ErrorSource()
                   {
                       @Override
                       public FilterError evaluate(Source sender, Context context)
                       {
                           Result r = context.result;
                           if (null != r && null != r.rawCategories && r.rawCategories.recognizedWords < sender.getDictionary().getWordCount())
                               return new FilterError(0, "Not enough recognized words.");
                           else
                               return null;
                       }
                   })
                   .addStep(-4)
                   .addStep(-8)
                   .addStep(-9);
        
        return filter;
    }
    
    public static UrlFilterPipeline getInstance(int mode, boolean ksfOrUvbl)
    {
        // Worked mapping: mode 3 with ksfOrUvbl true gives slot 3 and a graph using step 2; mode 5
        // with it false gives slot 0 and step -10. Any other mode throws IllegalStateException.
        int instanceMode;
        int abortMode;
        switch (mode)
        {
        case 1:
        case 2:
        case 5:
            instanceMode = ksfOrUvbl ? 1 : 0;
            abortMode = -10;
            break;
        case 3:
            instanceMode = ksfOrUvbl ? 3 : 2;
            abortMode = 2;
            break;
        default:
            throw new IllegalStateException("Invalid filtering mode " + mode);
        }
        // The graph for a slot is built once and reused for every later call with the same slot.
        if (null == instances[instanceMode])
            instances[instanceMode] = buildPipeline(abortMode, ksfOrUvbl);
        return instances[instanceMode];
    }
    
    protected final static class ImageSearchStep implements StageRegistry.Stage
    {
        @Override
        public void process(Source sender, Context context)
        {
            // Requires a UrlDetectionRequest context, since the query and mode come from it.
            UrlDetectionRequest c = (UrlDetectionRequest) context;
            FilterContext r = (FilterContext) context.result;
            ImageSearcher searcher = new ImageSearcher();
            searcher.setQuery(c.getQuery());
            // When the search returns nothing or no content, imageResult keeps its previous value.
            DownloadResponse response = searcher.search(context.getUri());
            if (response != null && response.content != null)
            {
                // The image page is classified as a separate request with no query, using the
                // library dictionary and the outer request's URI and flags.
                UrlDetectionRequest c2 = new UrlDetectionRequest(response,
                                                                 null,
                                                                 context.getUri(),
                                                                 DictionaryManager.getLibrary(),
                                                                 context.getFlags());
                // Runs synchronously through the non-ksf graph for the outer mode, and its
                // categories become the outer result's image ranking.
                getInstance(c.getMode(), false).execute(c2);
                if (c2.result.hasCategories())
                    r.imageResult = c2.result.categories;
                else
                    r.imageResult = null;
            }
        }
    }
    
    /**
     * Coverage stage over every category, using the strict word map that UrlFilter loads.
     */
    protected static class WordFilterStep extends CoverageStage
    {
        @Override
        protected Ranking createCoverageMask(Context context)
        {
            // The mask marks each category present, so no category is left out of coverage.
            Ranking r = new Ranking(context.getCategoryCount(), false);
            for (int i = 0; i < r.getSize(); ++i)
                r.setPresent(i, true);
            return r;
        }
        
        @Override
        protected GenericWordMap<FilterWordsLoader.Filter> getDictionary(Dictionary dictionary)
        {
            // The context's dictionary must be a UrlFilter; the map is null when it was not
            // loaded.
            return ((UrlFilter) dictionary).getStrictWordFilter();
        }
    }
}

/*
 * Builds and caches chains of registered checks and abort conditions that classify one request.
 * The static block registers three checks with RuleRegistry under step ids. getPipeline maps a
 * filter mode and the presence of a uri to a cache slot and builds that slot's chain on first use.
 * Each abort source reads fields of the FilterResult that createNode supplies, so those steps
 * share state through context.result. ImageSearchStep runs a second, uri-less pipeline on the
 * image content it finds and copies that run's categories back.
 */
package as.you.core.home.detection;

import app.home.HomeStartup;
import as.you.core.home.detection.blacklist.BlacklistStep;
import as.you.app.analysis.Result;
import as.you.app.analysis.RequestContext;
import as.you.app.analysis.tree.NodeTree;
import as.you.app.analysis.tree.RuleRegistry;
import as.you.core.analysis.rules.checks.KeywordSelector;
import as.you.core.categorization.tree.node.CategoryNode;
import as.you.core.categorization.tree.condition.AbortIfError;
import as.you.core.categorization.tree.condition.AbortIfResult;
import as.you.core.categorization.result.AnalysisResult;
import as.you.core.categorization.result.CategorySet;
import as.you.core.dictionary.Dictionary;
import as.you.core.dictionary.SharedLibraryManager;
import as.you.core.dictionary.io.FilterWordsCodec;
import as.you.app.loader.ContentResult;
import as.you.c.l.ImageSearchEngine;
import as.you.wish.words.WordTable;
import as.you.wish.util.Logger;

/**
 * Time ordered sequence of filtering steps.
 */
public class FilterPipeline extends NodeTree
{
    /** Identifiers of the registered steps */
    protected static final int IMAGE_SEARCH_MODE = 1;
    /**
     * Mode 2's id also serves as the result step that getPipeline gives mode 3.
     */
    protected static final int STRICT_WORD_FILTER_MODE = 2;

    /**
     * Slot 0 holds modes 1, 2 and 5 without uri, slot 1 the same modes with uri, slot 2 mode 3
     * without uri, slot 3 mode 3 with uri.
     */
    private static FilterPipeline[] pipelines;

    static
    {
        // A failed registration is only logged, so the class still initializes and the cache array
        // below is still created.
        try
        {
            RuleRegistry.register(new ImageSearchStep(), IMAGE_SEARCH_MODE, "Image Search");
            RuleRegistry.register(new WordFilterStep(), STRICT_WORD_FILTER_MODE, "Strict Word Filter");
            // -11 is the id that buildPipeline appends for the blacklist check.
            RuleRegistry.register(new BlacklistStep(), -11, "URL detection");
        }
        catch (RuntimeException e)
        {
            Logger.logException(e);
        }

        // The length of 4 matches the four indexes getPipeline can pick.
        pipelines = new FilterPipeline[4];
    }

    @Override
    public AnalysisResult createNode()
    {
        // The casts of context.result to FilterResult in the steps and abort sources below rely on
        // this result type.
        return new FilterResult();
    }

    private static void registerStep(int step, CategoryNode node)
    {
        // Routes the given branch of the node's fork to NOT_ENOUGH_WORDS.
        node.setErrorBranch(step, NOT_ENOUGH_WORDS);
    }

    // Numbers passed to appendStep, appendFork and setStepBranch are step and fork identifiers
    private static FilterPipeline buildPipeline(int resultStep, boolean url)
    {
        // The pipeline is both the returned root and the first node; step then follows whichever
        // node each append returns.
        FilterPipeline pipeline = new FilterPipeline();
        CategoryNode step = pipeline;

        // The blacklist check is only built into url pipelines while debugEnabled is set, the same
        // flag UrlDetector needs before it loads a blacklist.
        if ((url) && (HomeStartup.debugEnabled))
        {
            // If enabled check the url blacklist
            step = step.appendStep(-11)
                .appendAbortIfResult(new AbortIfResult.ResultSource()
                {
                    public CategorySet evaluate(NodeTree tree, RequestContext context)
                    {
                        CategorySet categories;

                        // A blacklisted url aborts with only category 0 set, for example [true,
                        // false, false, false] for a width of 4.
                        if (((FilterResult)context.result).blacklisted)
                        {
                            categories = new CategorySet(context.getWidth(), false);
                            categories.set(0, true);
                        }
                        else
                            categories = null;
                        return categories;
                    }
                });
        }

        // Already accepted url
        CategoryNode acceptStep = step.appendStep(-1)
            .appendAbortIfResult(new AbortIfResult.ResultSource()
            {
                public CategorySet evaluate(NodeTree tree, RequestContext context)
                {
                    AnalysisResult result;
                    CategorySet categories;

                    result = context.result;
                    // A result that is already valid stops the run with category 0 set, but only
                    // while node 0 is allowed.
                    if ((null != result) && (result.valid) && (context.allowsNode(0)))
                    {
                        categories = new CategorySet(context.getWidth(), false);
                        categories.set(0, true);
                    }
                    else
                        categories = null;
                    return categories;
                }
            });

        CategoryNode nameAnalyzerStep;
        // Uri-less pipelines skip image search, so the accept step links straight to step -2.
        if (url)
        {
            // non-blacklisted url : image search
            nameAnalyzerStep = acceptStep.appendStep(IMAGE_SEARCH_MODE)
                .appendAbortIfResult(new AbortIfResult.ResultSource()
                {
                    public CategorySet evaluate(NodeTree tree, RequestContext context)
                    {
                        CategorySet categories;

                        final FilterResult result = (FilterResult)context.result;

                        // A category set found by ImageSearchStep ends the run with those
                        // categories.
                        if (result.imageResult != null)
                        {
                            if (Logger.isDebugEnabled())
                                Logger.debug("Abort with result from ImageSearchStep : " + result.imageResult);

                            categories = result.imageResult;
                        }
                        else
                            categories = null;
                        return categories;
                    }
                });
        }
        else
        {
            nameAnalyzerStep = acceptStep;
        }

        CategoryNode step2 = nameAnalyzerStep.appendStep(-2)
            .appendAbortIfError(new AbortIfError.ErrorSource()
            {
                public Result evaluate(NodeTree tree, RequestContext context)
                {
                    Result result;

                    // Without a result or a language model nothing after this point can run, so
                    // the run aborts with an error.
                    if ((context.result == null) || (context.result.languageModel == null))
                        result = new Result(0, "Undefined error while parsing document.");
                    else
                        result = null;
                    return result;
                }
            })
            .appendStep(-3)
            .appendFork(-1);
        // On the wordless fork after step -3, branch IMAGE_SEARCH_MODE (1) ends with NOT_ENOUGH_WORDS.
        registerStep(IMAGE_SEARCH_MODE, step2);

        // Branch 0 of fork -1 continues with the result step: -10 for modes 1, 2 and 5, and 2 for
        // mode 3.
        CategoryNode step3 = step2.setStepBranch(0, resultStep)
            .appendAbortIfResult(new AbortIfResult.ResultSource()
            {
                public CategorySet evaluate(NodeTree tree, RequestContext context)
                {
                    CategorySet categories;

                    // Category sets already present on the result end the run.
                    if (context.result.sets != null)
                        categories = context.result.sets;
                    else
                        categories = null;
                    return categories;
                }
            })
            .setStepBranch(0, -5)
            .appendStep(-6)
            .appendFork(-3);
        // Branch 1 of fork -3 stops the run.
        step3.setBranch(FilterPipeline.IMAGE_SEARCH_MODE, CategoryNode.createStop());

        // Branch 0 of fork -3 runs -7, then the recognized word count check, then -4, -8 and -9 in
        // that order.
        step3.setStepBranch(0, -7)
            .appendAbortIfError(new AbortIfError.ErrorSource()
            {
                public Result evaluate(NodeTree tree, RequestContext context)
                {
                    AnalysisResult result;
                    Result error;

                    result = context.result;
                    // Aborts only when rawCategories counts fewer recognized words than the
                    // settings width, e.g. 3 against a width of 4; a missing result or missing
                    // rawCategories passes.
                    if ((null == result) || (null == result.rawCategories) || (result.rawCategories.wordCount >= tree.getSettings().getWidth()))
                        error = null;
                    else
                        error = new Result(0, "Not enough recognized words.");
                    return error;
                }
            })
            .appendStep(-4)
            .appendStep(-8)
            .appendStep(-9);

        // The whole chain hangs off this root, so returning it returns every appended step.
        return pipeline;
    }

    public static FilterPipeline getPipeline(int mode, boolean useUri)
    {
        final int resultStep;
        final int index;
        // For example, mode 3 with a uri gives result step 2 and slot 3, while mode 5 without one
        // gives -10 and slot 0.
        switch (mode)
        {
            default:
                // Any other mode, including the default of 0, is rejected.
                throw new IllegalStateException("Invalid filtering mode " + mode);

            case 1:
            case 2:
            case 5:
                resultStep = -10;
                index = useUri ? 1 : 0;
                break;

            case 3:
                resultStep = STRICT_WORD_FILTER_MODE;
                index = useUri ? 3 : 2;
                break;
        }

        // The chain is built once per slot and then shared by every later call for the same mode
        // group and uri flag.
        if (null == pipelines[index])
            pipelines[index] = buildPipeline(resultStep, useUri);

        return pipelines[index];
    }

    /** Check an url for strict word filter codes */
    protected static class WordFilterStep extends KeywordSelector
    {
        @Override
        protected CategorySet emptySelection(RequestContext context)
        {
            // An empty selection yields every category set, for example three trues for a width of
            // 3.
            CategorySet unsafe = new CategorySet(context.getWidth(), false);
            for (int i = 0; i < unsafe.getSize(); i++)
                unsafe.set(i, true);

            return unsafe;
        }

        @Override
        protected WordTable<FilterWordsCodec.FilterEffect> getRuleDictionary(Dictionary options)
        {
            // The options must be a UrlDetector; other dictionaries raise ClassCastException here.
            return ((UrlDetector)options).getStrictWordFilter();
        }
    }

    /** Runs the pipeline on the image content found for the url */
    protected static final class ImageSearchStep implements RuleRegistry.RuleCheck
    {
        public void apply(NodeTree step, RequestContext context)
        {
            // Both casts require the DetectionContext and FilterResult types that this pipeline
            // uses.
            final DetectionContext detectionContext = (DetectionContext)context;
            final FilterResult filterResult = (FilterResult)context.result;

            ImageSearchEngine imageSearchEngine = new ImageSearchEngine();

            imageSearchEngine.setQuery(detectionContext.getUrl());

            ContentResult imageResult = imageSearchEngine.search(context.getUri());
            // With no image content, imageResult keeps whatever value it already had.
            if (imageResult != null && imageResult.data != null)
            {
                // The nested context has no url, keeps the outer uri and filter, and takes the
                // shared library as its options.
                DetectionContext imageContext = new DetectionContext(imageResult, null, context.getUri(),
                    SharedLibraryManager.getLibrary(), context.getFilter());
                // The uri-less pipeline has no image search or blacklist step, so the nested run
                // cannot start this step again.
                FilterPipeline filterPipeline = getPipeline(detectionContext.getFilterMode(), false);
                filterPipeline.process(imageContext);
                // The outer result gets the nested categories, or null when the nested run
                // produced none.
                if (imageContext.result.hasCategories())
                    filterResult.imageResult = imageContext.result.categories;
                else
                    filterResult.imageResult = null;
            }
        }
    }
}

/*
 * Passes single texts, single segments and segment lists straight to the wrapped EmbeddingModel
 * and returns its Response objects unchanged. Only blocking methods are exposed.
 */
package coldfusion.ai.llm.modelwrapper.embeddingmodel;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.util.List;

public class CFEmbeddingModel {

    // CF exposes only non streaming methods.
    // TODO: log based on LOG_LLM
    private EmbeddingModel embeddingModel;

    public CFEmbeddingModel(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public Response<Embedding> embed(String text) {
        return embeddingModel.embed(text);
    }

    public Response<Embedding> embed(TextSegment textSegment) {
        return embeddingModel.embed(textSegment);
    }

    /**
     * The whole list goes to the model in one call.
     */
    public Response<List<Embedding>> embedAll(List<TextSegment> segmentList) {
        return embeddingModel.embedAll(segmentList);
    }

    public EmbeddingModel getEmeddingModel() {
        return embeddingModel;
    }
}

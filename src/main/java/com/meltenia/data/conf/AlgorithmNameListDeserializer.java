/*
 * Jackson deserialiser that accepts a list of algorithms written either as one comma-separated
 * string or as a JSON array of names. The string form goes through Algorithms.fromNames, which
 * keeps only strategy algorithms and silently drops unknown names. The array form looks each name
 * up with Algorithms.fromName, logs and skips unknown ones, and ignores non-text elements. Any
 * other JSON shape is logged and yields an empty list.
 */
package com.meltenia.data.conf;

import com.meltenia.algorithms.AlgorithmNotFoundException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgorithmNameListDeserializer extends StdDeserializer<List<AlgorithmDescriptor>> {

    private final static Logger logger = LogManager.getLogger();

    public AlgorithmNameListDeserializer() {
        // List.class stands in for the handled type, since the generic List<AlgorithmDescriptor>
        // has no class literal.
        super(List.class);
    }

    @Override
    public List<AlgorithmDescriptor> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        TreeNode treeNode = jsonParser.getCodec().readTree(jsonParser);

        if (treeNode instanceof TextNode){
            // handle TextNode "TARJAN_ALGORITHM,TARJAN_CIRCUITS"
            final TextNode textNode = (TextNode) treeNode;
            // Split on bare commas, so spaces stay in the names: "A, B" looks up "A" and " B", and
            // " B" does not equal "B" even ignoring case.
            return Algorithms.fromNames(textNode.asText().split(","));

        } else if (treeNode instanceof ArrayNode){
            // handle ArrayNode ["TARJAN_ALGORITHM", "TARJAN_CIRCUITS"]
            final ArrayNode arrayNode = (ArrayNode) treeNode;
            List<AlgorithmDescriptor> list = new ArrayList<>();

            // Numbers, objects and nulls in the array are skipped without a log entry.
            for (JsonNode n: arrayNode){
                if (n.isTextual()) {
                    // handle ["algorithm-name"]
                    try{
                        list.add(Algorithms.fromName(n.textValue()));
                    } catch (AlgorithmNotFoundException e){
                        logger.error("Could not find algorithm {}. Ignoring.", n.textValue());
                    }
                }
            }
            return list;
        }

        logger.error("Algorithm descriptor(s) '{}' could not be deserialized. Expected 'TextNode' or 'ArrayNode' but found '{}'.", treeNode, treeNode.getClass().getSimpleName());
        return new ArrayList<>();
    }
}

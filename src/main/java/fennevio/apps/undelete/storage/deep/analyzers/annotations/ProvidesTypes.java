package fennevio.apps.undelete.storage.deep.analyzers.annotations;

import fennevio.apps.undelete.storage.FileType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The file types that a FileAnalyzer reports; FileAnalyzer collects them up its class chain. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProvidesTypes {
    /**
     * RUNTIME retention keeps the types readable by reflection when FileAnalyzer walks its class
     * chain.
     */
    FileType[] value();
}

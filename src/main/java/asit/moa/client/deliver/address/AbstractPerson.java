package asit.moa.client.deliver.address;

/**
 * Base of the persons a document is addressed to or issued by.
 */
public abstract class AbstractPerson {
}

// Stand-in for the team repository server's contributor query model (the server cannot be had here).
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.IQueryModel;
import com.ibm.team.repository.common.query.ast.Field;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IStringField;

public interface BaseContributorQueryModel {

    class ContributorQueryModel implements IQueryModel {

        public static final ContributorQueryModel ROOT = new ContributorQueryModel();

        public IItemType getItemType() {
            return IContributor.ITEM_TYPE;
        }

        public IBooleanField archived() {
            // Each field here reads its value from a loaded contributor through a getter, while
            // the server's query model fields name stored properties that the database query uses.
            return new Field((IContributor c) -> c.isArchived());
        }

        public IStringField emailAddress() {
            return new Field((IContributor c) -> c.getEmailAddress());
        }

        public IStringField name() {
            return new Field((IContributor c) -> c.getName());
        }

        public IStringField userId() {
            return new Field((IContributor c) -> c.getUserId());
        }

        public IDateTimeField modified() {
            return new Field((IContributor c) -> c.modified());
        }

        public IField itemId() {
            return new Field((IContributor c) -> c.getItemId());
        }
    }
}
